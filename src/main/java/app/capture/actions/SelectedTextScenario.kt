package app.capture.actions

/**
 * Example prompt for the selected-text flow: the steps already [filled], the text the
 * user types ([yourPart]) and the [action] to run.
 */
internal data class SelectedTextScenario(
    val id: String,
    val title: String,
    /** Example prompt. */
    val example: String,
    val action: SuggestionKind,
    val filled: List<String>,
    /** What the user types. */
    val yourPart: String,
    val needsType: String?,
)
