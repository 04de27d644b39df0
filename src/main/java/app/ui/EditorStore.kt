package app.ui

import app.capture.model.IdNameRecord
import app.domain2.RecordSync
import org.json.JSONArray
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The values of an activity editor's form ([form], over [record]): those not yet saved
 * ([pending]), the form's field names ([fields]) and a [snapshot] of them in Odoo's write form.
 */
class EditorStore(private val form: FormWidget, private val record: RecordSync) {
    /** The values not yet saved: the form's current values ([values]). */
    val pending: EditorStore get() = this

    fun values(): Map<String, Any?> = form.getValues()

    /** The fields the activity form shows. */
    val fields: Set<String> get() = record.store.fieldDefs.keys

    /** The form's values now, ready for an Odoo write, and its note as typed. */
    fun snapshot(): FormSnapshot {
        val current = values()
        return FormSnapshot(SnapshotValues(current.mapValues { toOdoo(it.value) }), (current["note"] as? String).orEmpty())
    }

    /** Relations as ids (many2many as a replace command), dates as Odoo's text, null as false. */
    private fun toOdoo(value: Any?): Any? = when (value) {
        null -> false
        is IdNameRecord -> value.recordId
        is List<*> -> JSONArray().put(JSONArray().put(6).put(0).put(JSONArray(value.filterIsInstance<IdNameRecord>().map { it.recordId })))
        is LocalDateTime -> record.store.formatUtc(value)
        is LocalDate -> value.toString()
        else -> value
    }
}

/** The activity form's values at one moment ([values]) and its note text ([note]). */
class FormSnapshot(val values: SnapshotValues, val note: String)

/** Field values by name. */
class SnapshotValues(private val map: Map<String, Any?>) {
    fun keys(): Iterator<String> = map.keys.iterator()
    fun get(key: String): Any? = map[key]
    /** The value of [key], null when the form has no such field. */
    fun read(key: String): Any? = map[key]
}
