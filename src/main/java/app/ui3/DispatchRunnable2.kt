package app.ui3

import app.action.ActivityPanel

/**
 * DispatchRunnable's kind 4, which nothing builds, moved here as it was: it acts on
 * app.action.ActivityPanel, whose host exists nowhere.
 */
class DispatchRunnable2(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            4 -> (target as ActivityPanel).host.controller.refresh()
            else -> throw IllegalArgumentException("DispatchRunnable2 kind $kind")
        }
    }
}
