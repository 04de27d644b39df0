package app.bubble

import com.synoria.capture.service.OverlayService

/** The bubble's own actions, run on [target], the service that shows the bubble. */
class BubbleActionHandler(val target: OverlayService) {
    /** Opens an empty capture for a new lead, typed by hand. */
    fun startNewLead() {
        target.showShared("", null, "Manual", "lead")
    }

    fun startManualLead() = startNewLead()
}
