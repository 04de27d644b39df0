package s0;

/**
 * The priorities under the name TransportLogger uses.
 */
public final class c_2 {
    public static final Priority VERY_LOW = Priority.VERY_LOW;

    private c_2() {
    }
}
