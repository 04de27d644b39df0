package outbox;

/** Preference access abstraction. */
public interface PrefStore {
    /**
     * The int methods take the value or default first, unlike the other methods.
     */
    void putInt(int v, String key);
    int getInt(int def, String key);
    boolean getBoolean(String key, boolean def);
    String getString(String key, String def);
    void putBoolean(String key, boolean value);
    void putString(String key, String value);

    /** Stores [value] as the store's one "value" entry. */
    default void putValue(String value) {
        putString("value", value);
    }

    /** Stores [label] as the store's one "label" entry. */
    default void putLabel(String label) {
        putString("label", label);
    }
}
