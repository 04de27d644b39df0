/*
 * Immutable bundle of a rule's outputs, where every field defaults to empty or null.
 */
package app.rules

data class RuleAction(
    val setValues: Map<String, Any> = emptyMap(),
    val tagNames: List<String> = emptyList(),
    val priority: String = "",
    val followUp: RuleFollowUp? = null,
    val note: String = "",
    val suggestCreate: String = "",
) {
    /**
     * Prints as RuleThen, with suggestCreate labelled suggestType.
     */
    override fun toString() =
        "RuleThen(set=$setValues, tagNames=$tagNames, priority=$priority, followUp=$followUp, note=$note, suggestType=$suggestCreate)"
}
