package app.ui;

import app.coroutines2.SuspendLambda;

public final class ToggleContinuation extends SuspendLambda {
    public Object value;
    public int state;
    public boolean flag;
    public final AttachController owner;

    public ToggleContinuation(AttachController owner, SuspendLambda completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Setting the sign bit marks a resume. loadState is re-entered with this continuation
        // carrying the saved state.
        this.state |= 0x80000000;
        return this.owner.loadState(false, this);
    }
}
