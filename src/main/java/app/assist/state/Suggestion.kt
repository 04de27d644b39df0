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
)
