/*
 * Turns a short-keyed JSON object into a FilterSpec, clamping numbers and truncating strings.
 */
package app.util

import app.filter.FilterSpec
import app.odoo.sync.RecordKind
import org.json.JSONObject

object FilterJsonParser {
    fun parseFilter(obj: JSONObject): FilterSpec? {
        // An unknown kind name, or one outside FilterSpec.defaultKinds, makes the whole filter
        // null.
        val k = runCatching { RecordKind.valueOf(obj.optString("k")) }.getOrNull()
            ?.takeIf { it in FilterSpec.defaultKinds } ?: return null
        // Worked example: "p" of 7 becomes 3, "d" of -5 becomes 0, and a blank name becomes "My
        // filter".
        return FilterSpec(
            name = obj.optString("n").take(60).ifBlank { "My filter" },
            kind = k,
            priorityMin = obj.optInt("p").coerceIn(0, 3),
            city = obj.optString("c").take(60),
            untouchedDays = obj.optInt("d").coerceIn(0, 365),
            mineOnly = obj.optBoolean("me", true),
            text = obj.optString("t").take(80),
            stageContains = obj.optString("s").take(40),
            overdueOnly = obj.optBoolean("o"),
            archivedOnly = obj.optBoolean("ar")
        )
    }
}
