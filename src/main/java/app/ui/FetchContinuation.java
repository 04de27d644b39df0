package app.ui;

import app.coroutines2.SuspendLambda;

public final class FetchContinuation extends SuspendLambda {
    public Object value;
    public int state;
    public final GoogleTasksPanel owner;

    public FetchContinuation(GoogleTasksPanel owner, SuspendLambda completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // Setting the sign bit marks this call as a resume, so loadStatus continues from the saved
        // state.
        this.state |= 0x80000000;
        return this.owner.loadStatus(this);
    }
}
