package app.company

/**
 * Why the active company is what it is: which source answered, an explanation,
 * the rule behind it and the alternatives.
 */
data class CompanyDecision(
    val companyId: Int,
    val reason: CompanySource,
    val message: String,
    val ruleId: String = "",
    val alternatives: List<Int> = emptyList(),
) {
    /** The explanation, as the rule tester shows it. */
    val summary: String get() = message
}
