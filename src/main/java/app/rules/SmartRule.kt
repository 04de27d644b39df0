package app.rules

// ---------------- Smart engine data model ----------------

/**
 * One Smart rule: when [conditions] match, do [action].
 */
data class SmartRule(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val conditions: RuleConditions,
    val action: RuleAction
)
