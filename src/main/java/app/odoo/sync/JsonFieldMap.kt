/*
 * Reads typed values from JSON records through keyMap, which maps logical field names to the
 * record's real keys. A logical name absent from keyMap yields an empty or null result rather than
 * an error, and keysOf lists the real keys for a set of logical names.
 */
package app.odoo.sync

import app.domain.VersionProfile
import app.util.ListUtils
import org.json.JSONArray
import org.json.JSONObject

 class JsonFieldMap(kind: RecordKind, @JvmField val modelName: String, val keyMap: LinkedHashMap<String, String>, val schema: VersionProfile?) {
    fun getKey(logical: String): String? = keyMap[logical]

    fun getIds(logical: String, json: JSONObject): List<Int> {
        val key = keyMap[logical] ?: return emptyList()
        val value = json.opt(key)
        if (value is JSONArray) {
            val indices = 0 until value.length()
            // Entries may be bare ids or [id, name] pairs; a pair whose first element isn't
            // numeric yields 0 through optInt, and other entries are skipped.
            return indices.mapNotNull { idx ->
                val entry = value.opt(idx)
                when (entry) {
                    is Number -> entry.toInt()
                    is JSONArray -> entry.optInt(0)
                    else -> null
                }
            }
        }
        return if (value is Number) ListUtils.singletonListOf(value.toInt()) else emptyList()
    }

    fun getIdAndName(logical: String, json: JSONObject): Pair<Int, String>? {
        val key = keyMap[logical] ?: return null
        val value = json.opt(key)
        if (value is JSONArray && value.length() >= 1 && value.opt(0) is Number) {
            val id = value.getInt(0)
            // A missing name or the literal "false" becomes an empty string.
            val name = value.opt(1)?.toString().orEmpty().takeIf { it != "false" } ?: ""
            return Pair(id, name)
        }
        return null
    }

    fun getText(logical: String, json: JSONObject): String {
        val key = keyMap[logical] ?: return ""
        if (!json.has(key) || json.isNull(key)) return ""
        val v = json.get(key)
        // false and arrays read as no text; numbers come back as their string form, trimmed.
        if (v == false || v is JSONArray) return ""
        return v.toString().let { it.trim() }
    }

    fun getBoolean(logical: String, json: JSONObject): Boolean? {
        val key = keyMap[logical] ?: return null
        if (!json.has(key) || json.isNull(key)) return null
        val value = json.get(key)
        // Only a real JSON boolean counts; the string "true" gives null.
        return if (value is Boolean) value else null
    }

    fun getDouble(logical: String, json: JSONObject): Double? {
        val key = keyMap[logical] ?: return null
        if (!json.has(key) || json.isNull(key)) return null
        return (json.get(key) as? Number)?.toDouble()
    }

    fun keysOf(vararg logicalNames: String): List<String> {
        // Unmapped names are dropped and "id" is added once: keysOf("a", "b") with only a mapped
        // to x gives [x, id].
        return (logicalNames.mapNotNull { keyMap[it] } + "id").distinct()
    }
}
