package app.capture

import app.media.CaptureStatus
import app.ui.ScreenRequest

/** What a scroll capture's screen gives back: [message] for the user, [error] when it failed. */
class CaptureResult(val status: CaptureStatus, val message: String, val error: String? = null)

/** One screenshot of a scroll capture: its recognised [text] and [image], or the [error] that left none. */
class Screenshot(val image: ByteArray?, val text: String, val error: String? = null)

enum class SessionState { WAITING_FOR_SCROLL, DONE }

/** The sheet the overlay shows over the screen being captured. */
class CaptureScreen(var sheet: Any? = null) {
    fun hideSheet() {
        sheet = null
    }
}

class CaptureOwner(val screen: CaptureScreen)

class CaptureOverlay(val owner: CaptureOwner, var suppressed: Boolean = false) {
    companion object {
        /** The company changed: the capture snapshot is rebuilt ([app.capture.model.CacheInitializer.setVisible]). */
        fun setVisible(force: Boolean) = app.capture.model.CacheInitializer.setVisible(force)
    }
}

/** Where a scroll capture reports to: its messages, the next capture request and the overlay. */
interface CaptureHost {
    val overlay: CaptureOverlay
    fun showMessage(message: String)
    fun requestCapture(request: ScreenRequest)
}

/** Processes the screens of a scroll capture, one pending request at a time under [lock]. */
interface CaptureEngine {
    val lock: Any
    var pendingRequest: ScreenRequest?
    val options: Any?
    fun process(text: String, image: ByteArray, options: Any?, now: Long, last: Boolean): CaptureResult
}

/** A scroll capture: screens are captured until one is done, then [onResult] gets the outcome. */
class ScrollSession(
    val host: CaptureHost,
    val engine: CaptureEngine,
    val onResult: (CaptureResult) -> Unit,
) {
    var state = SessionState.WAITING_FOR_SCROLL
    var activeRequest: ScreenRequest? = null
}
