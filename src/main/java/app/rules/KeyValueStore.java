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
}
