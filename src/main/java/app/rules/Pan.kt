/*
 * Holds a parsed PAN; kind stays empty when the text is not valid.
 */
package app.rules

data class Pan (val value: String, val valid: Boolean, val kind: String)
