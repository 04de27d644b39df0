package app.runtime;

import android.content.Context;

import t0.Formats;

/**
 * The transport runtime of the process: init(context) makes it once, instance() gives it, and
 * createHelper(destination) the factory of transports to that destination. Sent events are kept
 * in its event store and an upload is scheduled for their destination.
 */
public final class RuntimeHolder {
    private static volatile RuntimeHolder instance;
    private final b1.i_2 store = new b1.i_2();
    private final a1.d workScheduler;

    private RuntimeHolder(Context context) {
        workScheduler = new a1.d(context.getApplicationContext(), store, null, 0);
    }

    public static void init(Context context) {
        if (instance == null) {
            synchronized (RuntimeHolder.class) {
                if (instance == null) {
                    instance = new RuntimeHolder(context);
                }
            }
        }
    }

    public static RuntimeHolder instance() {
        RuntimeHolder runtime = instance;
        if (runtime == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return runtime;
    }

    public OdooHelper createHelper(Formats destination) {
        return new OdooHelper(this, destination.getSupportedEncodings());
    }

    /** Stores the event for the destination, then schedules its upload. */
    void send(b_2 destination, a_2 event) {
        store.c(new a1.d(store, destination, event, 6));
        workScheduler.I(destination, 1, false);
    }
}
