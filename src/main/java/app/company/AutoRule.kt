package app.company

/** An automatic rule that maps a [kind] match to a company. */
public data class AutoRule(
    val id: String,
    val kind: RuleKind,
    val match: String,
    val companyId: Int,
    val enabled: Boolean,
) {
    /** What the rule looks for. */
    val pattern: String get() = match

    /** The rule's company id, the fourth field (the name IconOverrides' rule switch copies it by). */
    val priority: Int get() = companyId
}
