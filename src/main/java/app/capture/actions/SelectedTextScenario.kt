package app.capture.actions

/**
 * Example prompt for the selected-text flow: the fields it fills ([filledFields]), the
 * user's last step ([finalStep]) and the [kind] of action that handles it.
 */
internal data class SelectedTextScenario(
    val id: String,
    val title: String,
    /** Example prompt. */
    val example: String,
    val kind: SuggestionKind,
    val filledFields: List<String>,
    /** What the user does last. */
    val finalStep: String,
    val needsType: String?,
)
