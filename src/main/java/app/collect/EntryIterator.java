package app.collect;

import java.util.Iterator;

/**
 * Walks the entries from start to end: kind 0 follows next links, any other kind prev links.
 * Entries removed while it walks are skipped, and it ends early if end itself is removed.
 */
public final class EntryIterator implements Iterator, LayoutListener {
    public MapEntry end;
    public MapEntry nextEntry;
    public final int kind;

    public EntryIterator(MapEntry start, MapEntry end, int kind) {
        this.end = end;
        this.nextEntry = start;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return nextEntry != null;
    }

    @Override
    public Object next() {
        MapEntry result = nextEntry;
        nextEntry = following();
        return result;
    }

    @Override
    public void onRemove(MapEntry entry) {
        if (end == entry && entry == nextEntry) {
            nextEntry = null;
            end = null;
        }
        if (end == entry) {
            end = backward(end);
        }
        if (nextEntry == entry) {
            nextEntry = following();
        }
    }

    private MapEntry following() {
        if (nextEntry == end || end == null) {
            return null;
        }
        return forward(nextEntry);
    }

    private MapEntry forward(MapEntry entry) {
        return kind == 0 ? entry.next : entry.prev;
    }

    private MapEntry backward(MapEntry entry) {
        return kind == 0 ? entry.prev : entry.next;
    }
}
