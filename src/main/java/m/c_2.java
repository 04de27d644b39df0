package m;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the activity being recreated (ActivityRecreator's LifecycleCheckCallbacks) under its
 * decompiled name: once the old instance is destroyed without having started again, its stop is
 * run at once so the relaunch does not wait for it. [a] is the token being recreated.
 */
public final class c_2 implements Application.ActivityLifecycleCallbacks {
    public Object a;
    private Activity activity;
    private final int hashCode;
    private boolean started;
    private boolean destroyed;
    private boolean stopQueued;

    public c_2(Activity activity) {
        this.activity = activity;
        this.hashCode = activity.hashCode();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override public void onActivityStarted(Activity activity) {
        if (this.activity == activity) started = true;
    }

    @Override public void onActivityResumed(Activity activity) {
    }

    @Override public void onActivityPaused(Activity activity) {
        if (destroyed && !stopQueued && !started && d.h(a, hashCode, activity)) {
            stopQueued = true;
            a = null;
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override public void onActivityStopped(Activity activity) {
    }

    @Override public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            destroyed = true;
        }
    }
}
