package app.util;

/**
 * The delayed hover over a cascading menu's item (posted by OdooAdapter.n): the adapter, the next
 * open menu (null when none), the item and its menu.
 */
public final class yf implements Runnable {
    public final Object adapter;
    public final f.g_2 next;
    public final app.view.p_2 item;
    public final f.n_2 menu;

    public yf(Object adapter, f.g_2 next, app.view.p_2 item, f.n_2 menu) {
        this.adapter = adapter;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
    }
}
