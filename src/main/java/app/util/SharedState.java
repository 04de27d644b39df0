/*
 * Process-wide volatile slots for the current target session and the last sync time, starting as
 * null and 0.
 */
package app.util;

import app.capture.model.TargetRef;

public abstract class SharedState {
    public static volatile TargetRef session = null;
    public static volatile long lastSyncTime = 0;
}
