/*
 * Holds a count and an item list; the constructor's third argument is not stored.
 */
package app.menu;

import java.util.List;

public final class ItemList {
    public final List items;
    public final int count;

    public ItemList(int i, List list, List list2) {
        this.count = i;
        this.items = list;
    }
}
