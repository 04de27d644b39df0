package app.ui;

/** Shared run state: a flag read across threads and a count. */
public final class SyncState {
    /**
     * running is volatile but count is not, so count needs other synchronization across threads.
     */
    public volatile boolean running;

    public int count;
}
