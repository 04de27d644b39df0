package app.rules

/**
 * What the smart rules do to one capture: the field values and tags they set and which rule set
 * each, the follow-up, notes and type suggestion, and the rules that fired or were skipped.
 */
data class RuleOutcome(
    val values: Map<String, Any>,
    val setBy: Map<String, RuleRef>,
    val tagNames: List<String>,
    val tagSetBy: Map<String, RuleRef>,
    val followUp: ProposedFollowUp?,
    val notes: List<RuleNote>,
    val suggestion: SuggestOutput?,
    val fired: List<Fired>,
    val skipped: List<Skipped>,
)
