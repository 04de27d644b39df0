/*
 * Runs the suspending block on the receiver and returns its result.
 */
package app.coroutines

public suspend fun <R , T> runWithReceiver(
    receiver: R,
    block: suspend R.() -> T
): T {
    return block(receiver)
}
