/*
 * Pairs a nullable SmartRule, exposed to Java as a plain field, with a list of error strings.
 */
package app.rules

data class Normalized(@JvmField val rule: SmartRule?, val errors: List<String>)
