package app.coroutines2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class RestrictedSuspendContext extends BaseContinuation {
    public RestrictedSuspendContext(Continuation<Object> completion) {
        super(completion);
        // A null completion is accepted. Otherwise its context must be the empty one that
        // getContext() reports.
        if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }
    @Override public final CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }

}
