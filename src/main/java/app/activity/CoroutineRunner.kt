@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.activity

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// Runs the block right away and completes this coroutine with its outcome,
// or reports suspension when the block or the children are still running.
internal fun <R, T> ScopeCoroutine<T>.runCoroutineBlock(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        // Starts the block on the calling thread; a synchronous throw becomes a failed result, so
        // it still completes this coroutine.
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // The block has finished but children are still running; the result arrives later.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}
