/*
 * Holds a fixed set of dotted model names, a list of dotted name prefixes and a boolean parser
 * that accepts loosely typed true values such as the string "1".
 */
package app.domain2

internal object ModelRules {

    /**
     * Matched by exact, case-sensitive string equality.
     */
    val RESTRICTED_MODELS: Set<String> = setOf(
        "res.users",
        "res.company",
        "res.currency",
        "res.country",
        "res.country.state",
        "res.lang",
        "crm.stage",
        "project.task.type",
        "hr.recruitment.stage",
        "helpdesk.stage",
        "uom.uom",
        "uom.category",
        "account.account",
        "account.journal",
        "account.tax",
        "product.product",
        "product.template",
        "hr.employee",
    )

    /**
     * Each prefix ends with a dot, so it matches only whole leading name segments.
     */
    val MODULE_PREFIXES: List<String> = listOf("ir.", "base.", "mail.", "account.", "stock.")

    /** True for `true`, the strings "true"/"1" (trimmed, case-insensitive) and non-zero numbers. */
    fun isTrue(value: Any?): Boolean = value == true ||
        (value is String && value.trim().lowercase().let { it == "true" || it == "1" }) ||
        (value is Number && value.toInt() != 0)
}
