package f;

/**
 * One open menu of a cascade: b the menu.
 */
public final class g_2 {
    public final n_2 b;

    public g_2(n_2 menu) {
        this.b = menu;
    }
}
