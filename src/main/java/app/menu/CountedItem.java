/*
 * Pairs a SearchItem with a count; KeyComparator mode 3 sorts these by count, highest first.
 */
package app.menu;

public final class CountedItem {
    public final SearchItem item;
    public final int count;

    public CountedItem(SearchItem searchItem, int i) {
        this.item = searchItem;
        this.count = i;
    }
}
