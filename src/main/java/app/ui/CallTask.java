/*
 * Adapts an ActionTask to the Task interface: execute invokes the target once, the same way for
 * every kind, and returns Unit.
 */
package app.ui;

import app.calls.ActionTask;
import app.functional.Task;
import kotlin.Unit;

public final class CallTask implements Task {
    public final int kind;
    public final ActionTask target;

    public CallTask(final ActionTask target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            default: {
                this.target.invoke();
                break;
            }
            case 0: {
                this.target.invoke();
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
