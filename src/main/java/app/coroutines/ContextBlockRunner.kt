/*
 * Invokes the suspending block with the receiver as its receiver and returns its result.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext

public suspend fun <R , T> runWithContext(
    context: CoroutineContext,
    receiver: R,
    block: suspend R.() -> T
): T {
    return block(receiver)
}
