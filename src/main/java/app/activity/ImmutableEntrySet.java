package app.activity;

import java.util.Iterator;
import java.util.Map;

/**
 * An immutable set of map entries.
 */
public final class ImmutableEntrySet extends ImmutableSet {

    public final transient ImmutableMapBase map;

    /**
     * Interleaved key/value array, key at 2i and value at 2i+1, read by ImmutableEntryList.
     */
    public final transient Object[] entries;

    /**
     * Construct an ImmutableEntrySet wrapping the given key/value array. The entries
     * array must not contain any nulls. This constructor does not copy or check the array.
     */
    public ImmutableEntrySet(ImmutableMapBase map, Object[] entries) {
        this.map = map;
        this.entries = entries;
        this.size = entries.length / 2;
    }

    @Override
    public final int copyInto(Object[] dest) {
        ImmutableList list;
        list = asList;
        // The list view is built on first use and cached; copyInto and iterator share it.
        if (list == null) {
            list = new ImmutableEntryList(this);
            asList = list;
        }
        return list.copyInto(dest);
    }

    @Override
    public final boolean contains(Object target) {
        if (target instanceof Map.Entry) {
            Map.Entry e = (Map.Entry) target;
            Object key = e.getKey();
            Object value = e.getValue();
            // Matches only when the key maps to an equal non-null value; a null entry value never
            // matches.
            if (value != null && value.equals(map.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        ImmutableList list;
        list = asList;
        if (list == null) {
            list = new ImmutableEntryList(this);
            asList = list;
        }
        return list.listIterator(0);
    }

    @Override
    public final int size() {
        return size;
    }

    public final transient int size;

}
