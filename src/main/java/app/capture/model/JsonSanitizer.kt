package app.capture.model

import org.json.JSONObject

object JsonSanitizer {
    // Keys whose blank values are cleared when their field type is unknown.
    private val sensitiveFieldPattern = Regex(
        "^(date|datetime|date_[a-z_]+|[a-z_]+_date|[a-z_]+_datetime|[a-z_]+_id|[a-z_]+_ids|user_id|partner_id|stage_id|priority|state|activity_type_id)$",
    )

    // Field types whose blank values are cleared.
    private val fieldTypes = setOf("date", "datetime", "", "selection", "integer", "float", "monetary", "", "")

    fun sanitize(obj: JSONObject, omit: Boolean, fieldNames: HashMap<String, String>?): JSONObject {
        val result = JSONObject()
        for (key in obj.keys()) {
            val value = obj.get(key)
            if (value is String && value.isBlank()) {
                val type = fieldNames?.get(key)
                // A known field type decides; otherwise the key name does.
                if (if (type != null) type in fieldTypes else key.matches(sensitiveFieldPattern)) {
                    if (!omit) result.put(key, false)
                    continue
                }
            }
            result.put(key, value)
        }
        return result
    }
}
