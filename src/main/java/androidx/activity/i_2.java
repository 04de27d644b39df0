package androidx.activity;

/**
 * The activity's fully-drawn executor (ComponentActivity's ReportFullyDrawnExecutorImpl) under
 * its decompiled name: [a] is the runnable waiting for the next frame, and [b] runs it once.
 */
public final class i_2 {
    public Runnable a;

    /** Runs the waiting runnable, if any, and forgets it, so it runs only once. */
    public static void b(i_2 executor) {
        Runnable runnable = executor.a;
        if (runnable != null) {
            runnable.run();
            executor.a = null;
        }
    }
}
