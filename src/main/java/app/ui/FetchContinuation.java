/*
 * Keeps the suspended state of a loadStatus call on a GoogleTasksPanel. On resume it stores the
 * result, sets the top bit of state and calls loadStatus again with itself.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public final GoogleTasksPanel owner;

    public FetchContinuation(GoogleTasksPanel owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.state |= 0x80000000;
        return this.owner.loadStatus(this);
    }
}
