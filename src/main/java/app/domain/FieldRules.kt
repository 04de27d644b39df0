package app.domain

import app.capture.model.IdNameRecord
import org.json.JSONObject

/** Which fields of an Odoo model a save writes to, and the values it takes from a capture. */
object FieldRules {

    /**
     * The field that takes a capture's notes: [configured] (the record type's notes field), else
     * the model's usual one (comment on contacts, note on quotations and activities, description
     * elsewhere); null when [has] knows neither.
     */
    fun notesField(model: String, configured: String?, has: (String) -> Boolean): String? {
        val usual = when (model) {
            "res.partner" -> "comment"
            "sale.order", "mail.activity" -> "note"
            else -> "description"
        }
        return listOfNotNull(configured, usual).firstOrNull(has)
    }

    /**
     * The trimmed text for [key]: the record's value when it is set, else what the capture holds
     * (a text, or a picked record's name); "" when neither.
     */
    fun capturedText(values: JSONObject, captured: Map<String, Any?>, key: String): String {
        val written = values.optString(key).takeIf { values.has(key) && it != "false" }.orEmpty().trim()
        if (written.isNotEmpty()) return written
        return when (val v = captured[key]) {
            is String -> v.trim()
            is IdNameRecord -> v.recordName.trim()
            else -> ""
        }
    }

    /** Puts [value] under [key] in [target] when the model ([fields]) has the field and the value is not blank. */
    fun putIfField(fields: JSONObject, target: JSONObject, key: String, value: String?) {
        if (fields.has(key) && !value.isNullOrBlank()) target.put(key, value)
    }
}
