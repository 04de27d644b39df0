/*
 * Bounded, String-keyed cache built on LinkedHashMap whose value type and size limit are chosen by
 * kind: 0 holds Regex up to 2000 entries, 1 RecordRow up to 40, 2 KeyValue up to 16, and any other
 * kind Expr up to 512. Each lookup and removal override first checks that the key is a String and,
 * where a value is given, that it has the kind's type. When the check fails it answers false, null
 * or the default instead of reaching the underlying map. Eviction drops the eldest entry, which is
 * the least recently used one only when the map is access-ordered.
 */
package app.rules;

import app.domain2.Expr;
import app.ui.CacheManager;
import app.ui.KeyValue;
import app.ui.RecordRow;
import kotlin.text.Regex;

import java.util.LinkedHashMap;
import java.util.Map;

// Size-limited map with String keys; `kind` selects the value type and the limit.
public final class KeywordCache extends LinkedHashMap<Object, Object> {
  /**
   * Picks both the value type and the size limit; every value other than 0, 1 and 2 falls to the
   * Expr branch with a limit of 512.
   */
  public final int kind;

  public KeywordCache(int capacity, float loadFactor, boolean accessOrder, int kind) {
    super(capacity, loadFactor, accessOrder);
    this.kind = kind;
  }

  /**
   * The owner argument is not stored; this always builds an access-ordered kind 1 cache with
   * initial capacity 16 and load factor 0.75.
   */
  public KeywordCache(CacheManager owner) {
    super(16, 0.75f, true);
    this.kind = 1;
  }

  @Override
  public final boolean containsKey(Object key) {
    switch (kind) {
      case 0:
        return !(key instanceof String) ? false : super.containsKey((String) key);
      case 1:
        return !(key instanceof String) ? false : super.containsKey((String) key);
      case 2:
        return !(key instanceof String) ? false : super.containsKey((String) key);
      default:
        return !(key instanceof String) ? false : super.containsKey((String) key);
    }
  }

  @Override
  public final boolean containsValue(Object value) {
    switch (kind) {
      case 0:
        // For kind 0 a null value passes the check and is searched for, so containsValue(null) can
        // return true; any non-null value that is not a Regex yields false.
        return (value == null ? false : !(value instanceof Regex)) ? false : super.containsValue((Regex) value);
      case 1:
        return !(value instanceof RecordRow) ? false : super.containsValue((RecordRow) value);
      case 2:
        return !(value instanceof KeyValue) ? false : super.containsValue((KeyValue) value);
      default:
        return !(value instanceof Expr) ? false : super.containsValue((Expr) value);
    }
  }

  @Override
  public final Object get(Object key) {
    switch (kind) {
      case 0:
        return !(key instanceof String) ? null : (Regex) super.get((String) key);
      case 1:
        return !(key instanceof String) ? null : (RecordRow) super.get((String) key);
      case 2:
        return !(key instanceof String) ? null : (KeyValue) super.get((String) key);
      default:
        return !(key instanceof String) ? null : (Expr) super.get((String) key);
    }
  }

  @Override
  public final Object getOrDefault(Object key, Object defaultValue) {
    switch (kind) {
      case 0:
        // A non-String key returns defaultValue unchanged; the cast of defaultValue to the kind's
        // type happens only on the String-key path, where a default of another type throws
        // ClassCastException.
        return key instanceof String ? (Regex) super.getOrDefault((String) key, (Regex) defaultValue) : defaultValue;
      case 1:
        return key instanceof String ? (RecordRow) super.getOrDefault((String) key, (RecordRow) defaultValue)
            : defaultValue;
      case 2:
        return key instanceof String ? (KeyValue) super.getOrDefault((String) key, (KeyValue) defaultValue)
            : defaultValue;
      default:
        return key instanceof String ? (Expr) super.getOrDefault((String) key, (Expr) defaultValue) : defaultValue;
    }
  }

  @Override
  public final Object remove(Object key) {
    switch (kind) {
      case 0:
        return !(key instanceof String) ? null : (Regex) super.remove((String) key);
      case 1:
        return !(key instanceof String) ? null : (RecordRow) super.remove((String) key);
      case 2:
        return !(key instanceof String) ? null : (KeyValue) super.remove((String) key);
      default:
        return !(key instanceof String) ? null : (Expr) super.remove((String) key);
    }
  }

  @Override
  public final boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
    switch (kind) {
      case 0:
        return size() > 2000;
      case 1:
        return size() > 40;
      case 2:
        return size() > 16;
      default:
        return size() > 512;
    }
  }

  @Override
  public final boolean remove(Object key, Object value) {
    switch (kind) {
      case 0:
        // Kind 0 accepts a null value here, so remove(key, null) can delete a key that maps to
        // null; the other kinds require a non-null value of their type.
        return key instanceof String && (value == null ? true : value instanceof Regex)
            ? super.remove((String) key, (Regex) value) : false;
      case 1:
        return key instanceof String && value instanceof RecordRow ? super.remove((String) key, (RecordRow) value)
            : false;
      case 2:
        return key instanceof String && value instanceof KeyValue ? super.remove((String) key, (KeyValue) value)
            : false;
      default:
        return key instanceof String && value instanceof Expr ? super.remove((String) key, (Expr) value) : false;
    }
  }
}
