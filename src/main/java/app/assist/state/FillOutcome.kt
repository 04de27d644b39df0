package app.assist.state

import app.address.Extraction

/**
 * Outcome of filling fields: the extraction, the fields filled from Odoo,
 * suggestions and the matched person.
 */
data class FillOutcome(
    val extraction: Extraction,
    val fromOdoo: List<String>,
    val suggestions: List<Suggestion>,
    val person: OdooPerson
) {
    /**
     * Empty string when no field came from Odoo; otherwise the names joined by commas.
     */
    fun summarizeFromOdoo(): String =
        if (fromOdoo.isEmpty()) "" else "Filled from Odoo: ${fromOdoo.joinToString(", ")}"
}
