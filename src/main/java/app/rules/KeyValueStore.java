package app.rules;

// String-keyed store of objects and strings.
public interface KeyValueStore {
  Object getObject(String key);

  /**
   * Note the argument order: here the value comes first, unlike putString.
   */
  void putObject(Object value, String key);

  String getString(String key);

  void putString(String key, String value);

  boolean containsKey(String key);

  String lookup(String key);

  boolean hasValue(String key);

  String getName();

  /** Whether the form shows this field for editing (whether or not it holds a value). */
  boolean hasFlag(String key);

  /** Where the field's value came from (the string stored with putString). */
  default String getValue(String key) { return getString(key); }

  /** Whether the field holds a value ([containsKey]), as the activity panel's learning asks. */
  default boolean has(String key) { return containsKey(key); }

  /** Where the field's value came from ([getValue]). */
  default String sourceOf(String key) { return getValue(key); }

  /** The field's value ([getObject]). */
  default Object valueOf(String key) { return getObject(key); }
}
