package app.collect;

import java.util.Map;

/**
 * One key-value link of a LinkedEntryMap, between prev and next.
 */
public final class MapEntry implements Map.Entry {
    public final Object key;
    public final Object value;
    public MapEntry next;
    public MapEntry prev;

    public MapEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /** Entries are read-only. */
    @Override
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof MapEntry)) return false;
        MapEntry entry = (MapEntry) other;
        return key.equals(entry.key) && value.equals(entry.value);
    }

    @Override
    public int hashCode() {
        return key.hashCode() ^ value.hashCode();
    }
}
