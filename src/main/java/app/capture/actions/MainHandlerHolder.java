/*
 * Shares one Handler bound to the main looper, for posting work onto it.
 */
package app.capture.actions;

import android.os.Handler;
import android.os.Looper;

public abstract class MainHandlerHolder {
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
}
