/*
 * Pairs an id with a name as an immutable value.
 */
package app.rules

data class RuleRef(val id: String, val name: String)
