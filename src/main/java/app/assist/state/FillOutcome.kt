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

    /** The differences the match panel lists ([suggestions]). */
    val items: List<Suggestion> get() = suggestions

    /** The names the capture review (ActionDispatcher 14) reads: [extraction], [fromOdoo], [person]. */
    val contact: Extraction get() = extraction
    val sources: List<String> get() = fromOdoo
    val origin: OdooPerson get() = person
}
