package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor as InterceptorElement
import kotlin.coroutines.ContinuationInterceptor.Key as InterceptorKey
import kotlin.coroutines.CoroutineContext

/**
 * Continuation that keeps its context and releases its intercepted form when done.
 */
public abstract class ContinuationImpl(
    completion: Continuation<Any?>?,
    public val storedContext: CoroutineContext?
) : BaseContinuation(completion) {
    /**
     * Takes the context from completion; without a completion, reading context later throws.
     */
    public constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    @Transient
    public var intercepted: Continuation<Any?>? = null

    final override val context: CoroutineContext
        get() = storedContext!!

    final override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            // Throws if the context holds no interceptor. The interceptor waits until the
            // intercepted form is no longer claimed, then detaches it.
            (context[InterceptorKey]!! as InterceptorElement).releaseInterceptedContinuation(intercepted)
        }
        // Set in every case, including when nothing was intercepted.
        this.intercepted = ReleasedContinuation
    }
}
