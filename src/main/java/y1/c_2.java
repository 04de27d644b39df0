package y1;

/**
 * The authorization parcels' class loader: a.
 */
public final class c_2 {
    public static final ClassLoader a = c_2.class.getClassLoader();

    private c_2() {
    }
}
