package app.ui

import app.capture.model.IdNameRecord

/**
 * Holds a model name, a nullable ref and a sub string.
 */
class RecordRef(val model: String, val ref: IdNameRecord?, val sub: String) {
    /** The matched record (the phone lookup's matches always carry one). */
    val record: IdNameRecord get() = ref!!
    /** The line shown under the record's name. */
    val detail: String get() = sub
    /** The match's model and the record as a field value, as the pick handler names them. */
    val type: String get() = model
    val values: IdNameRecord? get() = ref
}
