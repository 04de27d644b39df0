/*
 * Builds Handlers for a Looper whose messages are asynchronous where the platform allows, so sync
 * barriers do not hold them back. The object also keeps a volatile Choreographer slot, and on
 * first use it tries to wrap the main looper's handler in a Handler2.
 */
package app.coroutines3

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object HandlerFactory {
	@Volatile
	private var choreographer: Choreographer? = null

	init {
		val mainDispatcher = runCatching {
			Handler2(handler = createHandler(Looper.getMainLooper()), isNearestFrame = false)
		}.getOrNull()
	}

	@JvmStatic
	fun createHandler(looper: Looper): Handler {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
			return method.invoke(null, looper) as Handler
		}
		// Before API 28 the three-argument constructor is found by reflection, and its last
		// argument, true, asks for async messages. Only a missing constructor falls back to a
		// plain Handler; the API 28 path has no fallback.
		return try {
			val constructor = Handler::class.java
				.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java,
					Boolean::class.javaPrimitiveType)
			constructor.newInstance(looper, null, true)
		} catch (_: NoSuchMethodException) {
			// Constructor absent: fall back to a plain Handler.
			Handler(looper)
		}
	}
}
