package app.rules

// ---------------- Smart engine data model ----------------

/**
 * One Smart rule: when [when] matches, do [then].
 */
data class SmartRule(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val `when`: RuleWhen,
    val then: RuleAction
)
