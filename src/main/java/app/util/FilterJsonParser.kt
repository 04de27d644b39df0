package app.util

import app.filter.FilterSpec
import app.odoo.sync.RecordKind
import org.json.JSONObject

object FilterJsonParser {
    fun parseFilter(obj: JSONObject): FilterSpec? {
        // An unknown kind, or one outside defaultKinds, rejects the whole filter; other fields are
        // truncated or clamped, e.g. d = 400 becomes 365.
        val k = runCatching { RecordKind.valueOf(obj.optString("k")) }.getOrNull()
            ?.takeIf { it in FilterSpec.defaultKinds } ?: return null
        return FilterSpec(
            n = obj.optString("n").take(60).ifBlank { "My filter" },
            k = k,
            p = obj.optInt("p").coerceIn(0, 3),
            c = obj.optString("c").take(60),
            d = obj.optInt("d").coerceIn(0, 365),
            me = obj.optBoolean("me", true),
            t = obj.optString("t").take(80),
            s = obj.optString("s").take(40),
            o = obj.optBoolean("o"),
            ar = obj.optBoolean("ar")
        )
    }
}
