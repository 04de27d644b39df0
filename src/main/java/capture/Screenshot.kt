package capture

/** A read of the screen: its text and, when one was taken, its shot. */
typealias Screenshot = app.overlay.CaptureRequest
