package k2;

/**
 * An interface as something provided: alone, or as part of a set.
 */
public final class Key {
    public final Class type;
    public final boolean set;

    public Key(Class type, boolean set) {
        this.type = type;
        this.set = set;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Key)) return false;
        Key key = (Key) other;
        return key.type.equals(type) && key.set == set;
    }

    @Override
    public int hashCode() {
        return ((type.hashCode() ^ 1000003) * 1000003) ^ Boolean.valueOf(set).hashCode();
    }
}
