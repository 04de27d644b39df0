package app.capture.model;

import app.util.ExceptionUtils;

import functions.Task;

import java.util.concurrent.Callable;

/**
 * Adapts a Task to Callable. Kind 0 returns the task's result and lets its exceptions propagate.
 * Any other kind catches every Throwable, turns it into a value with ExceptionUtils.toFailure, and
 * wraps the outcome in a kotlin.Result.
 */
public final class WrappingCallable implements Callable {
    public final int kind;
    public final Task delegate;

    public WrappingCallable(Task task, int i) {
        this.kind = i;
        this.delegate = task;
    }

    @Override
    public final Object call() {
        Object run;
        switch (this.kind) {
            case 0:
                return this.delegate.run();
            case 1:
                Task task = this.delegate;
                try {
                    run = task.run();
                } catch (Throwable th) {
                    run = ExceptionUtils.toFailure(th);
                }
                return error.Results.box(run);
            default:
                Task task2 = this.delegate;
                try {
                    run = task2.run();
                } catch (Throwable th2) {
                    run = ExceptionUtils.toFailure(th2);
                }
                return error.Results.box(run);
        }
    }
}
