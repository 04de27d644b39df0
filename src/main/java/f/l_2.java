package f;

import android.view.MenuItem;

/**
 * A menu's callback: o(menu, item) when an item is picked (true when handled), s(menu) when the
 * menu's mode changes.
 */
public interface l_2 {
    boolean o(n_2 menu, MenuItem item);

    void s(n_2 menu);
}
