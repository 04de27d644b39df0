/*
 * Holds one shared ShortcutRepository reference in a volatile static field.
 */
package app.activity;

import app.settings2.ShortcutRepository;

public abstract class ActivityHolder {
  public static volatile ShortcutRepository instance;
}
