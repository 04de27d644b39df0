/*
 * Kind 0 decides whether to start a snapshot rebuild. It needs a logged-in session and skips
 * builds less than 90 seconds old unless forced. Through the builder's in-progress flag, at most
 * one rebuild is started at a time.
 */
package app.capture.model;

import app.ui.ActionDispatcher5;
import app.util.ExceptionUtils;

import functions.Task;

import java.util.concurrent.atomic.AtomicInteger;

public final class ConditionalRefreshTask implements Task {
    public final boolean $force;
    public final int kind;

    public ConditionalRefreshTask(int i, boolean z) {
        this.kind = i;
        this.$force = z;
    }

    @Override
    public Object run() {
        switch (this.kind) {
            case 0:
                boolean z = this.$force;
                Object state;
                try {
                    state = SessionManager.INSTANCE.isLoggedIn();
                } catch (Throwable th) {
                    state = ExceptionUtils.toFailure(th);
                }
                Boolean fallback = Boolean.FALSE;
                // A failure state is read as false, so no refresh is attempted.
                if ((Boolean) (state instanceof kotlin.Result.Failure ? fallback : state)) {
                    SnapshotBuilder snapshotBuilder = (SnapshotBuilder) CacheInitializer.cacheDispatcher.get();
                    // Throttle example: with a clock of 100000 and lastBuiltAt of 20000 the gap is
                    // 80000 ms, which is under 90000, so a call that is not forced returns without
                    // building.
                    if (!z && ((Number) snapshotBuilder.getClock().invoke()).longValue() - snapshotBuilder.getLastBuiltAt() < 90000L) {
                        return kotlin.Unit.INSTANCE;
                    }
                    // compareAndSet lets only one caller flip the flag from false to true and
                    // submit the build. Concurrent callers find it already true and do nothing.
                    if (snapshotBuilder.getInProgress().compareAndSet(false, true)) {
                        AtomicInteger threadCounter = TaskRunner.threadCounter;
                        TaskRunner.submit(new ActionDispatcher5(22, snapshotBuilder));
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                // Any other kind only returns the force flag, boxed.
                return Boolean.valueOf(this.$force);
        }
    }
}
