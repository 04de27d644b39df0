package app.widgets

import app.capture.model.OdooModels

/**
 * Reads, by [kind], the value a duplicate search matches on out of the extracted values (a map by
 * Odoo field name): the first non-blank of the spec's fields, or "" when none has one.
 */
class ValueExtractor(private val kind: Int) : (Any?) -> String {
    override fun invoke(input: Any?): String {
        @Suppress("UNCHECKED_CAST")
        val values = input as Map<String, Any?>
        val fields = when (kind) {
            15, 26 -> listOf("email_from")
            16 -> listOf("partner_phone", "partner_mobile")
            17, 21 -> listOf("partner_name")
            18, 22, 25 -> listOf("name")
            19 -> listOf("partner_email")
            20, 24 -> listOf("phone", "mobile")
            23 -> listOf("email")
            else -> throw IllegalArgumentException("kind $kind")
        }
        return fields.map { OdooModels.getStringValue(it, values) }.firstOrNull { it.isNotEmpty() } ?: ""
    }
}
