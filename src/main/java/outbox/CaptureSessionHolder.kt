package outbox

import app.media.CaptureSession
import java.util.concurrent.ConcurrentHashMap

/** The capture in progress ([current], null when none) and the values kept for it ([cache]). */
class CaptureSessionHolder {
    @Volatile var current: CaptureSession? = null
    val cache: MutableMap<String, Any> = ConcurrentHashMap()
}
