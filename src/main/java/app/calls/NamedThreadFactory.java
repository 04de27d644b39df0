package app.calls;

import app.capture.model.TaskRunner;
import com.synoria.capture.assist.TextHelpers;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int i) {
        this.kind = i;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread;
        switch (this.kind) {
            case 0:
                thread = new Thread(runnable, "oqc-calls");
                break;
            case 1:
                thread = new Thread(runnable, "oqc-bgsave");
                break;
            case 2:
                thread = new Thread(runnable, "oqc-context");
                break;
            case 3:
                thread = new Thread(runnable, "oqc-nav-recents");
                // Priority 1 is Thread.MIN_PRIORITY; 4 below is one step under NORM_PRIORITY.
                thread.setPriority(1);
                break;
            case 4:
                thread = new Thread(runnable, "oqc-attach-persist");
                thread.setPriority(4);
                break;
            case 5:
                thread = new Thread(runnable, "oqc-record-cache");
                thread.setPriority(1);
                break;
            case 6:
                thread = new Thread(runnable, "oqc-health");
                break;
            case 7:
                thread = new Thread(runnable, "oqc-context-act");
                break;
            case 8:
                thread = new Thread(runnable, "oqc-nudge");
                break;
            case 9:
                thread = new Thread(runnable, "oqc-dash-act");
                break;
            case 10:
                thread = new Thread(runnable, "oqc-sound");
                break;
            case 11:
                // Numbered from the shared TaskRunner.threadCounter, so every parallel thread gets
                // a distinct name.
                thread = new Thread(runnable, TextHelpers.concatIntAndString(TaskRunner.threadCounter.incrementAndGet(), "oqc-par-"));
                thread.setPriority(4);
                break;
            case 12:
                thread = new Thread(runnable, "oqc-meta-refresh");
                thread.setPriority(1);
                break;
            case 13:
                thread = new Thread(runnable, "mco-refresh");
                break;
            // Covers kind 14 and any value not listed above.
            default:
                thread = new Thread(runnable, "oqc-ws-shortcuts");
                break;
        }
        // Daemon threads never keep the runtime alive on exit.
        thread.setDaemon(true);
        return thread;
    }
}
