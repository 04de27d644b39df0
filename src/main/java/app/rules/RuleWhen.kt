/*
 * Holds a rule's matching conditions: lists of types, sources, keywords and domains, each empty by
 * default, plus a case-sensitivity switch.
 */
package app.rules

data class RuleConditions(
    val types: List<String> = emptyList(),
    val sources: List<String> = emptyList(),
    val anyKeywords: List<String> = emptyList(),
    val allKeywords: List<String> = emptyList(),
    val noneKeywords: List<String> = emptyList(),
    val fromDomains: List<String> = emptyList(),
    val caseSensitive: Boolean = false
)
