package app.coroutines2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * A suspend lambda of two parameters (a receiver or argument, and the continuation). Subclasses
 * build a fresh running copy in create(completion, value) and run their body in invokeSuspend.
 */
public abstract class BinarySuspendLambda extends SuspendLambda {
    public BinarySuspendLambda(Continuation completion) {
        super(2, completion);
    }

    public abstract Continuation create(Continuation completion, Object value);

    /**
     * The coroutine library starts the lambda through this form.
     */
    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return create((Continuation) completion, value);
    }
}
