package app.odoo

import app.capture.model.OdooClient

/** An Odoo record the form is about to change; [name] is its display name. */
class RecordTarget(val model: String, val id: Int, val name: String)

/** One field of a change: its value in Odoo ([old]) and the form's value ([new]). */
class DiffRow(val field: String, val old: Any?, val new: Any?) {
    val changed: Boolean get() = old?.toString().orEmpty() != new?.toString().orEmpty()
}

/** Reads the target's current values of the fields a change writes. */
class DiffLoader(private val client: OdooClient) {
    fun load(target: RecordTarget, values: Map<*, *>): List<DiffRow> {
        val fields = values.keys.map { it.toString() }
        val current = client.read(target.model, listOf(target.id), fields).optJSONObject(0)
        return fields.map { DiffRow(it, current?.opt(it), values[it]) }
    }
}

object DiffRows {
    /** The fields whose value changes start selected. */
    fun initialSelection(rows: List<Any?>): Set<String> =
        rows.filterIsInstance<DiffRow>().filter { it.changed }.mapTo(LinkedHashSet()) { it.field }
}
