package app.rules

data class RuleAction(
    val set: Map<String, Any?> = emptyMap(),
    val tagNames: List<String> = emptyList(),
    val priority: String = "",
    val followUp: RuleFollowUp? = null,
    val note: String = "",
    val suggestType: String = "",
) {
    /**
     * Prints the class name as "RuleThen".
     */
    override fun toString() =
        "RuleThen(set=$set, tagNames=$tagNames, priority=$priority, followUp=$followUp, note=$note, suggestType=$suggestType)"
}
