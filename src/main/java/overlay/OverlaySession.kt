package overlay

import app.ui.CaptureFormPanel

/** One run of the overlay's capture form: the panel it opened, if any. */
class OverlaySession {
    var panel: CaptureFormPanel? = null
}
