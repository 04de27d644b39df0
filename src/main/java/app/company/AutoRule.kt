package app.company

/** An automatic rule that maps a [kind] match to a company. */
public data class AutoRule(
    val id: String,
    val kind: RuleKind,
    val match: String,
    val companyId: Int,
    val enabled: Boolean,
)
