package app.coroutines2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

/**
 * The Kotlin library's continuation of a suspend function body: resumeWith runs invokeSuspend and
 * hands its result on to completion.
 */
public abstract class BaseContinuation extends BaseContinuationImpl {
    public BaseContinuation(Continuation<Object> completion) {
        super(completion);
    }
}
