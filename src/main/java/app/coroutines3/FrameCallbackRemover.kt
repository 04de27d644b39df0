/*
 * Removes the owner handler's pending callback when invoked as a completion handler, whatever the
 * cause.
 */
package app.coroutines3

import kotlin.jvm.functions.Function1

internal class FrameCallbackRemover(private val owner: Handler2, private val callback: Runnable): Function1<Throwable?, Unit> {
	override operator fun invoke(cause: Throwable?) {
		owner.handler.removeCallbacks(callback)
	}
}
