package app.ui;

import app.velmelor.ActivityItem;

import java.util.ArrayList;
import java.util.Iterator;

// Groups activity items by their count.
public final class ItemList implements b5.w_2 {
    public final ArrayList items;

    public ItemList() {
        this.items = new ArrayList<>();
    }

    /**
     * An item's key is its count; an element that is not an ActivityItem throws
     * ClassCastException.
     */
    @Override
    public Object d(Object item) {
        return ((ActivityItem) item).count;
    }

    @Override
    public Iterator g() {
        return this.items.iterator();
    }

    /**
     * Keeps the given list itself without copying, so later changes to it show up in g().
     */
    public ItemList(ArrayList items) {
        this.items = items;
    }
}
