package app.capture.actions

/**
 * One row of the selected-text sheet: [actionId] says what it does, [typeId] the record type it
 * creates (null when none), [hint] a second line ("" for none); an unavailable row is shown but
 * cannot be tapped.
 */
data class ActionItem(
    val actionId: SuggestionKind,
    val label: String,
    val group: SuggestionGroup,
    val typeId: String?,
    val hint: String = "",
    val available: Boolean = true,
) {
    /** The action under the name SetupGuidePage reads. */
    val kind: SuggestionKind get() = actionId
}
