/*
 * Keeps the suspended state of a loadState call on an attach controller. On resume it stores the
 * result, sets the top bit of state and calls loadState(false, this) again.
 */
package app.ui;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ToggleContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public boolean flag;
    public final AttachController owner;

    public ToggleContinuation(AttachController owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // ORing in 0x80000000 sets only the top bit and leaves the low bits of state unchanged.
        this.state |= 0x80000000;
        return this.owner.loadState(false, this);
    }
}
