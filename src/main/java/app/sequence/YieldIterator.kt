/*
 * Tracks progress in an integer state: 0 means nothing is ready, 3 means a yielded value is
 * waiting, 4 means the body has finished, and 5 means the body is running. hasNext drives the body
 * forward, next consumes the value, and yield and resumeWith move the state on.
 */
package app.sequence

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/**
 * Iterator driven by a coroutine, [body]: yield stores a value and suspends until hasNext resumes
 * the body for the next one.
 */
class YieldIterator<T>(body: suspend YieldIterator<T>.() -> Unit) : Iterator<T>, kotlin.coroutines.Continuation<Unit> {
    private var state: Int = 0
    private var nextValue: T? = null
    /**
     * Holds the unstarted body, with this object as both receiver and completion, so finishing the
     * body calls resumeWith.
     */
    private var nextStep: kotlin.coroutines.Continuation<Unit>? = body.createCoroutineUnintercepted(this, this)

    override fun hasNext(): Boolean {
        while (true) {
            when (state) {
                 0 -> {}
                 // no nested iterator is ever kept for this state
                 1 -> throw NullPointerException()
                 2, 3 -> return true
                 4 -> return false
                 else -> throw stateError()
            }
            // Setting 5 before resuming means that if the body throws, the state stays 5 and later
            // calls report the iterator as failed.
            state = 5
            val step = nextStep!!
            // Cleared so one step is never resumed twice; yield stores the fresh continuation.
            nextStep = null
            step.resume(Unit)
        }
    }

    override fun next(): T {
        when (state) {
            0, 1 -> return nextNotReady()
            2 -> {
                state = 1
                // no nested iterator is ever kept for this state
                throw NullPointerException()
            }
            3 -> {
                state = 0
                val result = nextValue as T
                nextValue = null
                return result
            }
            else -> throw stateError()
        }
    }

    private fun nextNotReady(): T {
        // hasNext runs the body up to its next yield, so the following next call finds state 3.
        if (!hasNext()) throw NoSuchElementException() else return next()
    }

    private fun stateError(): RuntimeException = when (state) {
        4 -> NoSuchElementException()
        5 -> IllegalStateException("Iterator has failed.")
        else -> IllegalStateException("Unexpected state of the iterator: $state")
    }

    suspend fun yield(value: T) {
        nextValue = value
        state = 3
        return suspendCoroutineUninterceptedOrReturn { step ->
            nextStep = step
            COROUTINE_SUSPENDED
        }
    }

    override fun resumeWith(result: Result<Unit>) {
        result.getOrThrow()
        state = 4
    }

    override val context: kotlin.coroutines.CoroutineContext
        get() = kotlin.coroutines.EmptyCoroutineContext
}
