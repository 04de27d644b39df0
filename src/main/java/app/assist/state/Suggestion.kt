package app.assist.state

/**
 * A suggested value for a field: [key] identifies the field, [current] is its
 * present value and [value] the proposed one.
 */
data class Suggestion(
    val key: String,
    val label: String,
    val current: String,
    val value: String,
    val replace: Boolean
) {
    /** The screen's value differs from Odoo's [current] one ([replace]): the match panel offers the swap. */
    val accent: Boolean get() = replace

    /** The field [key] under the name the match panel's action reads. */
    val field: String get() = key
    /** The value the field had ([current]) before the suggestion. */
    val previous: String get() = current
}
