package app.coroutines2;

import app.coroutines.context.EmptyContext;

public abstract class RestrictedSuspendContext extends SuspendBase {
    public RestrictedSuspendContext(f5.d completion) {
        super(completion);
        // A null completion is accepted. Otherwise its context must be the empty one that d()
        // reports.
        if (completion != null && completion.d() != EmptyContext.empty) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }
    @Override public final f5.i_2 d() { return EmptyContext.empty; }

}
