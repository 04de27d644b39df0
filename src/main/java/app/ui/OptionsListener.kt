package app.ui

import app.capture.model.CaptureOptions

/** Told of a capture's save options after a box changed them. */
fun interface OptionsListener {
    fun onOptionsChanged(options: CaptureOptions)
}
