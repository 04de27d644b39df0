package app.company

/**
 * Why the active company is what it is: which source answered, an explanation,
 * the rule behind it and the alternatives.
 */
data class CompanyDecision(
    val companyId: Int,
    val source: ChoiceReason,
    val explain: String,
    val ruleId: String = "",
    val alternatives: List<String> = emptyList(),
)
