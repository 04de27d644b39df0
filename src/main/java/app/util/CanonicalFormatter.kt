package app.util

import outbox.DraftData
import java.util.TreeMap

internal object CanonicalFormatter {

    /**
     * Renders a DraftData into a stable, ordered, delimiter-coded string.
     *
     * Format:
     *   <typeId> \u0001
     *   <trimmed captureText> \u0001
     *   values (sorted by field key): key '=' value, each followed by '\u0002'
     *   extras (sorted by field key): "x:" key '=' value, each followed by '\u0002'
     */
    fun canonicalize(draft: DraftData): String {
        val sb = StringBuilder()
        sb.append(draft.typeId).append('\u0001')
        sb.append(draft.captureText.trim()).append('\u0001')

        // Sort by field KEY for stable, order-independent output.
        val sortedValues = TreeMap(draft.values)
        for ((key, rawValue) in sortedValues) {
            val canonicalValue = valueToString(rawValue) ?: continue // skip null/blank/false/empty list
            sb.append(key).append('=').append(canonicalValue).append('\u0002')
        }

        val sortedExtras = TreeMap(draft.extras as Map<String, String>)
        for ((key, rawValue) in sortedExtras) {
            // Extras are strings. Blank values and the literal "false" are dropped, and other
            // values are trimmed.
            if (rawValue.isBlank()) continue
            if (rawValue == "false") continue
            sb.append("x:").append(key).append('=').append(rawValue.trim()).append('\u0002')
        }

        return sb.toString()
    }

    /**
     * Canonical string for one value. Returns null for values that are
     * omitted entirely (null, blank string, `false`, empty list).
     */
    fun valueToString(value: Any?): String? {
        // Omitted values never appear as "key=" in the output.
        if (value == null || (value is String && value.isBlank()) || value == false ||
            (value is List<*> && value.isEmpty())
        ) return null
        return when (value) {
            is String -> value.trim()
            is List<*> -> value.joinToString(",") { valueToString(it) ?: "" }
            else -> JsonValues.toJson(value).toString()
        }
    }
}
