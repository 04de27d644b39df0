package panel

import app.ui.CaptureFormPanel

/** What the capture form panel does when its form tells it something; 29: a value changed, so the idle close counts again. */
class HostAction(private val app: CaptureFormPanel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 29) app.scheduleIdleTimeout()
    }
}
