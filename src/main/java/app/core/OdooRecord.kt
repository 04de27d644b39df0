package app.core

import org.json.JSONArray
import org.json.JSONObject

/** One record as Odoo's read gives it: its field values by name. */
class OdooRecord(private val json: JSONObject) {
    /** The value of [field]; null when the record has none (absent, null or false). */
    operator fun get(field: String): OdooValue? {
        val raw = json.opt(field)
        return if (raw == null || raw == JSONObject.NULL || raw == false) null else OdooValue(raw)
    }
}

/** One field value as read from Odoo. */
class OdooValue(val raw: Any) {
    /** The text shown for it: a relation's name ([id, name]), else the value itself. */
    fun display(): String = if (raw is JSONArray) raw.optString(1) else raw.toString()
}
