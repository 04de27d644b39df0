package app.filter

import app.odoo.sync.RecordKind
import org.json.JSONObject

/**
 * A titled list query: the Odoo [model], [domain] and [order], plus the optional [kind] of its records.
 */
data class ListFilter(
    val title: String,
    val model: String,
    val domain: String,
    val order: String,
    val kind: RecordKind?
) {
    /**
     * Uses the short keys t, m, d, o and k. A null kind is written as JSON null rather than left
     * out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("t", title).put("m", model).put("d", domain).put("o", order)
        .put("k", kind?.name ?: JSONObject.NULL)
}
