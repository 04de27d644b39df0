/*
 * Runs startup initializers named in a metadata Bundle. discoverComponents keeps each key whose
 * value equals the startup marker string, loads it as a class and keeps it only if it implements
 * Initializer. It then passes every discovered class to initializeComponent. initializeComponent
 * first builds an instance's dependencies recursively, then caches the instance's create result in
 * mInitialized, so each class is created once. One in-progress set is shared across the whole pass
 * to detect cycles, and getInstance lazily creates the single AppInitializer under sLock.
 */
package app.startup;

import error.UnknownStateException;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;


import com.synoria.capture.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppInitializer {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    public static volatile AppInitializer sInstance;
    public static final Object sLock = new Object();
    public final Context mContext;
    public final HashSet<Class<? extends Initializer<?>>> mDiscovered = new HashSet<>();
    /**
     * Maps each initializer class to its create result; containsKey here doubles as the
     * already-initialized test.
     */
    public final HashMap<Class<?>, Object> mInitialized = new HashMap<>();

    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                // Re-read under the lock so two threads that both passed the first null check
                // still create only one instance.
                AppInitializer appInitializer2 = sInstance;
                if (appInitializer2 == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    public final void discoverComponents(Bundle bundle) {
        // The marker string is read before the null check, so the context must resolve resources
        // even when there is no bundle.
        String string = mContext.getString(R.string.androidx_startup);
        if (bundle == null) {
            return;
        }
        try {
            // Shared by every initializeComponent call in this pass; it holds the classes
            // currently being built.
            HashSet<Class<? extends Initializer<?>>> set = new HashSet<>();
            Iterator<String> it = bundle.keySet().iterator();
            while (it.hasNext()) {
                String next = it.next();
                // Metadata keys whose value is the startup marker are initializer class names.
                if (string.equals(bundle.getString(next, null))) {
                    // A listed name with no class ends the whole pass with UnknownStateException;
                    // loaded classes that do not implement Initializer are skipped silently.
                    Class<?> cls = Class.forName(next);
                    if (Initializer.class.isAssignableFrom(cls)) {
                        mDiscovered.add((Class) cls);
                    }
                }
            }
            // Classes already built as dependencies of earlier entries return their cached value
            // instead of being created again.
            Iterator<Class<? extends Initializer<?>>> it2 = mDiscovered.iterator();
            while (it2.hasNext()) {
                initializeComponent(it2.next(), set);
            }
        } catch (ClassNotFoundException e) {
            throw new UnknownStateException(e);
        }
    }

    public AppInitializer(Context context) {
        // Keeps the application context, not the caller's, because the singleton outlives any
        // single component.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the cached value if present, else builds it. Example: A depends on B: set becomes
     * {A}, B is built and cached, then A.create runs, A leaves the set and its value is cached and
     * returned.
     */
    public final <T> T initializeComponent(Class<? extends Initializer<?>> cls, HashSet<Class<? extends Initializer<?>>> set) {
        HashMap<Class<?>, Object> map = mInitialized;
        T t;
        boolean isEnabled = Trace.isEnabled();
        try {
            if (isEnabled) {
                Trace.beginSection(cls.getSimpleName());
            }
            // A class already in the set is being built further up the call chain, so reaching it
            // again is a cycle and ends at the IllegalStateException below.
            if (!set.contains(cls)) {
                if (!map.containsKey(cls)) {
                    set.add(cls);
                    try {
                        // Needs a public no-argument constructor. Any throwable from here on is
                        // wrapped in UnknownStateException, including a cycle error thrown from a
                        // nested dependency call.
                        Initializer<?> initializerNewInstance = cls.getDeclaredConstructor(null).newInstance(null);
                        List<Class<? extends Initializer<?>>> listDependencies = initializerNewInstance.dependencies();
                        if (!listDependencies.isEmpty()) {
                            for (Class<? extends Initializer<?>> cls2 : listDependencies) {
                                if (!map.containsKey(cls2)) {
                                    initializeComponent(cls2, set);
                                }
                            }
                        }
                        Object objCreate = initializerNewInstance.create(mContext);
                        // Leaves the in-progress set only after create succeeds; only then is the
                        // value cached.
                        set.remove(cls);
                        map.put(cls, objCreate);
                        return (T) objCreate;
                    } catch (Throwable th) {
                        throw new UnknownStateException(th);
                    }
                }
                return (T) map.get(cls);
            }
            StringBuilder sb = new StringBuilder("Cannot initialize ");
            sb.append(cls.getName());
            sb.append(". Cycle detected.");
            throw new IllegalStateException(sb.toString());
        } finally {
            Trace.endSection();
        }
    }
}
