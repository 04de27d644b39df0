package app.capture

/** An item of a capture; [edited] once the user changed it. */
data class CaptureItem(val edited: Boolean)
