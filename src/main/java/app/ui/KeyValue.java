/*
 * Immutable pair of strings; the constructor accepts null for either.
 */
package app.ui;

  public final class KeyValue {
    public final java.lang.String key, value;
    public KeyValue(java.lang.String key, java.lang.String value) { this.key =key; this.value=value; }
  }
