package app.ui;

import app.velmelor.ActivityItem;

import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.Grouping;

// Groups activity items by their count.
public final class ItemList implements Grouping {
    public final ArrayList items;

    public ItemList() {
        this.items = new ArrayList<>();
    }

    /**
     * An item's key is its count; an element that is not an ActivityItem throws
     * ClassCastException.
     */
    @Override
    public Object keyOf(Object item) {
        return ((ActivityItem) item).getCount();
    }

    @Override
    public Iterator sourceIterator() {
        return this.items.iterator();
    }

    /**
     * Keeps the given list itself without copying, so later changes to it show up in sourceIterator().
     */
    public ItemList(ArrayList items) {
        this.items = items;
    }
}
