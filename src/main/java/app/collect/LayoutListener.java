package app.collect;

/**
 * Told about an entry just before it is unlinked from its map.
 */
public interface LayoutListener {
    void onRemove(MapEntry entry);
}
