/*
 * Formats fmt with one argument and debug-logs the result under a tag prefixed with
 * "TransportRuntime.".
 */
package app.activity;

import android.util.Log;

public abstract class TransportLog {
    public static void logDebug(String tag, String fmt, Object msg) {
        String msgString = String.format(fmt, msg);
        Log.d("TransportRuntime.".concat(tag), msgString);
    }
}
