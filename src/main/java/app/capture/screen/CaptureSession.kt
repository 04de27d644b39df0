package app.capture.screen

import capture.ProjectionSession

/**
 * One screen capture through [projection]: [stop] ends the projection, and [callback] hears
 * that the capture has finished (ViewFactory2 9 runs both, in that order).
 */
class CaptureSession(private val projection: ProjectionSession, val callback: Callback) {

    /** Told once the capture is over. */
    fun interface Callback {
        fun onFinished()
    }

    fun stop() = projection.stop()
}
