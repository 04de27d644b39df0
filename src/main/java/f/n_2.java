package f;

/**
 * A menu, as the menu callbacks name it: k() its root menu, c(allMenusAreClosing) closes it.
 */
public class n_2 {
    /** A menu that opens from no other menu is its own root. */
    public n_2 k() {
        return this;
    }

    /** This menu has no presenters of its own to tell, so closing it has nothing to do. */
    public void c(boolean allMenusAreClosing) {
    }
}
