package app.coroutines2

import app.coroutines.context.Continuation
import app.coroutines.context.CoroutineContext
import app.coroutines.context.InterceptorElement
import app.coroutines.context.InterceptorKey
import app.dispatch.CancellableTask
import app.dispatch.internal.ContinuationMarkers
import app.dispatch.internal.InterceptedContinuation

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
            // Throws if the context holds no interceptor.
            context[InterceptorKey]!! as InterceptorElement
            val dispatched = intercepted as InterceptedContinuation<*>
            // Wait while the reusable state is claimed, then detach a cancellable one.
            while (InterceptedContinuation.REUSABLE_STATE.get(dispatched) === ContinuationMarkers.CLAIMED) {
            }
            // Read again after the wait, so the state is taken only once no longer claimed.
            val state = InterceptedContinuation.REUSABLE_STATE.get(dispatched)
            (state as? CancellableTask<*>)?.detach()
        }
        // Set in every case, including when nothing was intercepted.
        this.intercepted = ReleasedContinuation
    }
}
