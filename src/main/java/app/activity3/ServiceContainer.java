/*
 * Groups the app's shared services in one object: an API cache, preferences, one backend, a
 * SharedPreferencesStore repository, startup settings, a logger function and a scheduler function.
 * The constructor only stores these and wraps a task over this container in a LazyValue.
 */
package app.activity3;

import app.calls.StartupTask;
import app.dispatch.AppServices;
import app.form.PlanCache;
import app.menu2.SwitchTask;
import app.settings2.ActionMapper;
import app.settings2.ServiceFactory;
import app.stub.CctBackend;
import error.LazyValue;
import java.io.File;
import outbox.SharedPreferencesStore;

public final class ServiceContainer
{
    public static final BoundMode lock;
    /**
     * Volatile, so a container published by one thread is seen by other threads without locking.
     */
    public static volatile ServiceContainer instance;
    public final PlanCache api;
    public final CctBackend database;
    public final CctBackend phoneStore;
    public final kotlin.jvm.functions.Function1 logger;
    public final AppServices preferences;
    public final SharedPreferencesStore repository;
    public final kotlin.jvm.functions.Function0 scheduler;
    public final StartupTask settings;
    public final LazyValue lazyValue;
    
    static {
        lock = new BoundMode();
    }
    
    public ServiceContainer(final PlanCache api, final AppServices preferences, final CctBackend database, final SharedPreferencesStore repository, final File file, final StartupTask settings, final kotlin.jvm.functions.Function1<java.io.File, ?> logger, final kotlin.jvm.functions.Function0<?> scheduler) {
        this.api = api;
        this.preferences = preferences;
        this.database = database;
        // Both fields point at the same backend, so changes made through one show through the
        // other.
        this.phoneStore = database;
        this.repository = repository;
        this.settings = settings;
        this.logger = logger;
        this.scheduler = scheduler;
        // Built last, after every other field is set, because the task is handed this container.
        this.lazyValue = new LazyValue(new SwitchTask(2, this));
    }
}
