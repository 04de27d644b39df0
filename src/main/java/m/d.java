package m;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity recreator's handles on the framework (ActivityRecreator) under its decompiled
 * name, each null where this Android does not have it: [a] ActivityThread, [b] an activity's
 * thread field, [c] its token field, [d] and [e] performStopActivity with three and two
 * parameters, [f] requestRelaunchActivity (needed on 26 and 27 only), [g] the main handler.
 */
public final class d {
    public static final Class<?> a = activityThreadClass();
    public static final Field b = field("mMainThread");
    public static final Field c = field("mToken");
    public static final Method d = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method e = method("performStopActivity", IBinder.class, boolean.class);
    public static final Method f = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? method("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class, boolean.class,
                    Configuration.class, Configuration.class, boolean.class, boolean.class)
            : null;
    public static final Handler g = new Handler(Looper.getMainLooper());

    private d() {
    }

    /**
     * Stops the activity of [token] right away, before its relaunch, when it is still the one
     * being recreated; false when it is not, or the framework does not let us.
     */
    public static boolean h(Object token, int hashCode, Activity activity) {
        try {
            Object current = c.get(activity);
            if (current != token || activity.hashCode() != hashCode) return false;
            Object thread = b.get(activity);
            g.postAtFrontOfQueue(() -> {
                try {
                    if (d != null) {
                        d.invoke(thread, current, false, "AppCompat recreation");
                    } else {
                        e.invoke(thread, current, false);
                    }
                } catch (RuntimeException ex) {
                    if (ex.getClass() == RuntimeException.class && ex.getMessage() != null
                            && ex.getMessage().startsWith("Unable to stop")) {
                        throw ex;
                    }
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
            });
            return true;
        } catch (Throwable t) {
            Log.e("ActivityRecreator", "Exception while fetching field values", t);
            return false;
        }
    }

    private static Class<?> activityThreadClass() {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field field(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... parameters) {
        if (a == null) return null;
        try {
            Method method = a.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
