/*
 * Wrappers over the Kotlin coroutine intrinsics that start or create a receiver suspend lambda
 * without interception, or wrap a continuation with its interceptor.
 */
package app.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted as createUninterceptedCoroutine
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Runs the block in the calling frame and returns COROUTINE_SUSPENDED if it suspends, otherwise
 * its result.
 */
internal fun <R, T> (suspend R.() -> T).invokeWithContext(value: R, completion: Continuation<T>): Any? =
    startCoroutineUninterceptedOrReturn(value, completion)

internal fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(value: R, completion: Continuation<T>): Continuation<Unit> =
    createUninterceptedCoroutine(value, completion)

internal fun <T> Continuation<T>.interceptDispatch(): Continuation<T> = intercepted()
