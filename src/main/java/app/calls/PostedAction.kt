package app.calls

import app.ui.CaptureFormPanel

/** Work posted to the capture form's handler; kind 17 redraws its duplicate matches once the lookup in [value] answered. */
class PostedAction(val target: Any?, val kind: Int, val value: Any?) : Runnable {
    override fun run() {
        when (kind) {
            17 -> (target as CaptureFormPanel).refreshDupeUi()
        }
    }
}
