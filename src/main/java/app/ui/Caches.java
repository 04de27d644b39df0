package app.ui;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide shared state of the UI layer.
 */
public abstract class Caches {

    /**
     * volatile, so a reassigned factory becomes visible to all threads.
     */
    public static volatile ServiceFactory cache = new ServiceFactory(13);

    public static final ConcurrentHashMap pending = new ConcurrentHashMap();
    public static final ConcurrentHashMap completed = new ConcurrentHashMap();
}
