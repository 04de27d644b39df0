package app.media

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.ui.OverlayPanel
import com.synoria.capture.assist.ProjectionSource
import java.io.ByteArrayOutputStream

/**
 * The "add another screen" capture of an attach session: while the user scrolls the other app the
 * panel's overlay waits ([AddState.WAITING_FOR_SCROLL]); its Capture button ([stop]) ends the wait
 * and takes the screen through screen sharing into [session], [onNotice] getting where it landed or
 * why it was refused; its Cancel button ([start]) goes back to the start without a screen, and
 * [cancel] drops a capture in flight when the session is reset.
 */
internal class ScreenAdder(
    private val session: CaptureSession,
    private val panel: OverlayPanel,
    private val onNotice: (Notice) -> Unit,
) {
    @Volatile var state = AddState.IDLE
    private val main = Handler(Looper.getMainLooper())

    /** Capture: the overlay goes, then the screen below is taken and added to the session. */
    fun stop() {
        if (state == AddState.CAPTURING) return
        state = AddState.CAPTURING
        panel.controller.removeOverlay()
        val service = panel.controller.host.app.service
        // The overlay is gone from the next frame on, so the grab waits for it.
        main.post {
            ProjectionSource(service) { service.projection }.capture { card, failed ->
                if (state != AddState.CAPTURING) {
                    card.bitmap?.recycle()
                    return@capture
                }
                state = AddState.IDLE
                val shot = card.bitmap
                if (failed || shot == null) {
                    onNotice(Notice(CaptureStatus.EMPTY_IMAGE, card.label ?: "Nothing was captured. Try again."))
                    return@capture
                }
                val jpeg = ByteArrayOutputStream().also { shot.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
                shot.recycle()
                onNotice(session.addScreen(card.screenText, jpeg, ScrollDirection.AUTO, card.timestamp, true))
            }
        }
    }

    /** Cancel: back to the start, the overlay removed and no screen taken. */
    fun start() {
        state = AddState.IDLE
        panel.controller.removeOverlay()
    }

    /** Add another screen: waits for the user to scroll the other app, with the overlay for the next screen's Capture. */
    fun add() {
        state = AddState.WAITING_FOR_SCROLL
        panel.addScreenOverlay(app.ui.ScreenRequest(synchronized(session.lock) { session.buildSnapshot().screens.size } + 1))
    }

    /** Drops the wait or a capture in flight; its late result is discarded. */
    fun cancel() {
        state = AddState.IDLE
    }
}
