package app.util

import app.filter.ListFilter
import app.odoo.sync.RecordKind
import org.json.JSONObject

object ActionJsonParser {
    /**
     * A missing "d" defaults to "[]"; an unknown kind becomes null instead of failing.
     */
    fun parseAction(obj: JSONObject): ListFilter = ListFilter(
            t = obj.optString("t"),
            m = obj.optString("m"),
            d = obj.optString("d", "[]"),
            o = obj.optString("o"),
            k = runCatching { RecordKind.valueOf(obj.optString("k")) }.getOrNull()
    )
}
