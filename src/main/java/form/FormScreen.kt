package form

import app.capture.model.CaptureMode2

/** A record form's screen: the [fragment] that shows the form. */
class FormScreen(val fragment: Page) {

    /** The form page: the record it shows, its mode bar and field binder; reload() builds it again. */
    interface Page {
        val binding: Any?
        val closing: Boolean
        var base: Any?
        val current: Any?
        val modeBar: ModeBar
        val binder: Binder?
        fun hasEdits(): Boolean
        fun showRecord(record: Any?)
        fun reload()
    }

    fun interface ModeBar {
        fun select(mode: CaptureMode2, flags: Int)
    }

    fun interface Binder {
        fun reset()
    }
}
