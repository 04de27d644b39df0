package text.font;

import android.view.MenuItem;

/**
 * Hover over a menu's items: n(menu, item) when the pointer enters an item, k(menu, item) when it
 * leaves.
 */
public interface i2_2 {
    void k(f.n_2 menu, MenuItem item);

    void n(f.n_2 menu, app.view.p_2 item);
}
