/*
 * Builds a ListFilter from a short-keyed JSON object; missing strings become empty, the domain
 * defaults to "[]", and an unrecognised kind gives null.
 */
package app.util

import app.filter.ListFilter
import app.odoo.sync.RecordKind
import org.json.JSONObject

object ActionJsonParser {
    fun parseAction(obj: JSONObject): ListFilter = ListFilter(
            title = obj.optString("t"),
            model = obj.optString("m"),
            domain = obj.optString("d", "[]"),
            order = obj.optString("o"),
            kind = runCatching { RecordKind.valueOf(obj.optString("k")) }.getOrNull()
    )
}
