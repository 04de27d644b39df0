/*
 * Keeps entries in a doubly linked list between head and tail, with size counting them. Every
 * iterator it hands out is recorded in a weak map, and removeEntry notifies those iterators before
 * it unlinks an entry. Because equals, hashCode and toString all go through iterator(), each of
 * them registers an iterator too.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable {
    public MapEntry head;
    public MapEntry tail;
    public final WeakHashMap iterators = new WeakHashMap<>();
    public int size = 0;

    public MapEntry findEntry(Object key) {
        MapEntry current = head;
        while (current != null && !current.key.equals(key)) current = current.next;
        return current;
    }

    @Override public final boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof LinkedEntryMap)) return false;
        LinkedEntryMap otherMap = (LinkedEntryMap) other;
        // Unequal sizes fail at once. Otherwise entries are compared pairwise in iteration order,
        // so the same entries in a different order make the maps unequal.
        if (size != otherMap.size) return false;
        Iterator thisIt  = this.iterator();
        Iterator otherIt = otherMap.iterator();
        while (thisIt.hasNext() && otherIt.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) thisIt.next();
            Object   otherEntry = otherIt.next();
            if (thisEntry == null && otherEntry != null) return false;
            if (thisEntry != null && !thisEntry.equals(otherEntry)) return false;
        }
        return !thisIt.hasNext() && !otherIt.hasNext();
    }

    public Object removeEntry(Object key) {
        MapEntry removed = findEntry(key);
        if (removed == null) return null;
        size--;
        // Registered iterators are notified while the removed entry's prev and next links are
        // still intact.
        if (!iterators.isEmpty()) {
            for (LayoutListener ref : (Set<LayoutListener>) iterators.keySet()) {
                ref.onRemove(removed);
            }
        }
        MapEntry before = removed.prev;
        MapEntry after  = removed.next;
        // When the removed entry is the head or the tail, the map's own head or tail moves
        // instead. For example, removing the only entry sets both head and tail to null.
        if (before != null) before.next = after; else head = after;
        if (after  != null) after.prev  = before; else tail = before;
        removed.next = null;
        removed.prev = null;
        return removed.value;
    }

    @Override public final int hashCode() {
        int result = 0;
        Iterator it = iterator();
        while (it.hasNext()) result += ((Map.Entry) it.next()).hashCode();
        return result;
    }

    @Override public final Iterator iterator() {
        EntryIterator it = new EntryIterator(head, tail, 0);
        // Weak keys let an iterator that is no longer used fall out of the registry once it is
        // garbage-collected.
        iterators.put(it, Boolean.FALSE);
        return it;
    }

    @Override public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
