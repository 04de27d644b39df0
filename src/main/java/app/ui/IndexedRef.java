package app.ui;

/**
 * Pairs an entry with its index.
 */
public final class IndexedRef {
    public final SettingItem entry;
    public final int index;

    /**
     * Both fields are fixed at construction; index is stored unchecked.
     */
    public IndexedRef(SettingItem entry, int index) {
        this.entry = entry;
        this.index = index;
    }
}
