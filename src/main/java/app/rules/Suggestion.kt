/*
 * Pairs a suggestion type with the reason text given for it.
 */
package app.rules

data class Suggestion(val type: String, val reason: String)
