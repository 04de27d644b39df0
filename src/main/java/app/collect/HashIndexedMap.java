/*
 * Looks entries up in a HashMap index instead of walking the linked list. Removal unlinks the
 * entry and also drops its key from the index.
 */
package app.collect;

import java.util.HashMap;

public final class HashIndexedMap extends LinkedEntryMap {
    public final HashMap entries = new HashMap<>();
    @Override public MapEntry findEntry(Object key) { return (MapEntry) entries.get(key); }
    /**
     * super.removeEntry finds the entry through the overridden findEntry, so the index entry is
     * removed only after the unlink.
     */
    @Override public Object removeEntry(Object key) { Object r = super.removeEntry(key); entries.remove(key); return r; }
}
