package app.domain

import org.json.JSONObject

//  Per-model candidate field names, tried in order, and helpers for reading and writing field values.

object ApplicantFields {

    /**
     * Order matters: firstMatchingField returns the first entry that passes its predicate.
     */
    val FIELDS_BY_MODEL: Map<String, List<String>> = buildMap {
        put("hr.applicant", listOf("description", "applicant_notes"))
    }

    fun isPartnerName(model: String, field: String): Boolean = model == "hr.applicant" && field == "partner_name"

    /** The trimmed string of a JSON value; when absent, blank or literal `"false"`, the trimmed string
     * from [sender], or `""`. */
    fun getStringOrDefault(source: JSONObject, sender: Map<String, Any?>, key: String): String {
        // A JSON false stringifies to "false" and so falls through to [sender], like a missing or
        // blank value.
        val primary = source.opt(key)
            ?.takeUnless { it == JSONObject.NULL }
            ?.toString()
            ?.takeUnless { it.isBlank() || it == "false" }
            ?.trim()
        if (primary != null) return primary
        // A non-String sender value counts as missing and gives "".
        return (sender[key] as? String ?: "").trim()
    }

    /** [resolved] when it passes [predicate], else the first registered field of [model] that does. */
    fun firstMatchingField(model: String, resolved: String?, predicate: (String) -> Boolean): String? =
        if (resolved != null && predicate(resolved)) resolved
        else FIELDS_BY_MODEL[model].orEmpty().firstOrNull(predicate)

    /** Writes [value] under [field] when it is present, non-blank, and the field is part of the form schema. */
    fun putIfPresent(schema: JSONObject, payload: JSONObject, field: String, value: String?) {
        if (value.isNullOrBlank()) return
        // Fields outside the form schema are skipped, so the payload never carries them.
        if (!schema.has(field)) return
        payload.put(field, value)
    }
}
