/*
 * Sets up the on-disk file cache once per process and schedules snapshot rebuilds. refresh gets
 * the application context from AppContextHolder, runs initialize with it, and then hands a kind-0
 * ConditionalRefreshTask to TaskRunner. initialize uses double-checked locking on the volatile
 * initialized flag. This means the cache directory, the store and the company-change listener are
 * set up only once, even when several threads call refresh at the same time.
 */
package app.capture.model;

import android.content.Context;

import app.cache.FileCache;
import app.company.CompanyContext;
import app.ui3.TaskDispatcher;
import app.util.AppContextHolder;
import app.util.ExceptionUtils;

import error.LazyValue;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import outbox.HistoryStore;

/**
 * Önbellek dizinini hazırlar ve anlık görüntü yenilemesini zamanlar.
 */
public final class CacheInitializer {
    /**
     * Volatile so that the unlocked read in initialize sees a true written under the lock by
     * another thread.
     */
    public static volatile boolean initialized;
    public static final CacheInitializer INSTANCE = new CacheInitializer();
    public static final LazyValue cacheDispatcher = new LazyValue(new TaskDispatcher(13));
    public static final AtomicBoolean pending = new AtomicBoolean(false);

    public final void initialize(Context context) {
        // The fast path skips locking once setup is done. The second check inside the synchronized
        // block stops two racing callers from both adding the listener.
        if (initialized) return;
        synchronized (this) {
            if (!initialized) {
                FileCache cache = FileCache.INSTANCE;
                File directory = new File(context.getApplicationContext().getFilesDir(), "perf_cache");
                HistoryStore store = HistoryStore.PLAIN_MODE;
                // The directory and the store are assigned together under FileCache's own monitor.
                // mkdirs does nothing if the folder already exists.
                synchronized (cache) {
                    directory.mkdirs();
                    FileCache.directory = directory;
                    FileCache.store = store;
                }
                // Each company change runs a kind-14 TaskDispatcher. Because of the initialized
                // guard, this listener is added only once.
                CompanyContext.listeners.add(() -> { new TaskDispatcher(14).invoke(); return kotlin.Unit.INSTANCE; });
                initialized = true;
            }
        }
    }

    /** The company changed: rebuilds the snapshot (force as given). */
    public static void setVisible(boolean force) {
        INSTANCE.refresh(force);
    }

    public final void refresh(boolean force) {
        Object result;
        try {
            result = AppContextHolder.context;
            if (result == null) {
                throw new IllegalStateException("AppContext not initialised");
            }
        } catch (Throwable th) {
            result = ExceptionUtils.toFailure(th);
        }
        // A missing context becomes a Failure, which maps to null, so refresh returns quietly
        // instead of throwing.
        Context ctx = (Context) (result instanceof kotlin.Result.Failure ? null : result);
        if (ctx == null) return;
        
        initialize(ctx);

        AtomicInteger threadCounter = TaskRunner.threadCounter;
        // The task itself checks login state and staleness before any rebuild is started.
        TaskRunner.submit(new ConditionalRefreshTask(0, force));
    }
}
