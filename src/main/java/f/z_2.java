package f;

/**
 * A menu presenter's callback: b(menu, allMenusAreClosing) when a menu closes, r(menu) when a
 * sub-menu opens (true when handled).
 */
public interface z_2 {
    void b(n_2 menu, boolean allMenusAreClosing);

    boolean r(n_2 menu);
}
