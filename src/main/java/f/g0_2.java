package f;

/**
 * A sub-menu: z is the menu it opens from.
 */
public class g0_2 extends n_2 {
    public n_2 z;

    /** The root of a sub-menu is the root of the menu it opens from. */
    @Override
    public n_2 k() {
        return z.k();
    }
}
