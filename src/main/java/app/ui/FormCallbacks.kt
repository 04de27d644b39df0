package app.ui

import app.capture.model.IdNameRecord

/** What a form needs from the record it edits: the record, its label and values, and whether editing is on. */
interface FormCallbacks {
    fun record(): IdNameRecord

    fun applyValues(values: Map<String, Any?>)

    fun label(): String

    fun isEnabled(): Boolean

    fun values(): Map<String, Any?>
}
