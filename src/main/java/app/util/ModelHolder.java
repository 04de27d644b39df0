/*
 * Holds one shared store; volatile, so each thread sees the latest assignment.
 */
package app.util;

import outbox.SharedPreferencesStore;

public abstract class ModelHolder {
   public static volatile SharedPreferencesStore store;
}
