/*
 * Keeps the suspended state of an addTask call on a GoogleTasksPanel. On resume it stores the
 * result, sets the top bit of state and calls addTask again with three null arguments and itself.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SyncContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public final GoogleTasksPanel owner;

    public SyncContinuation(GoogleTasksPanel owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.state |= 0x80000000;
        return this.owner.addTask(null, null, null, this);
    }
}
