/*
 * A flag made of an identifier string and its message text.
 */
package app.rules

data class Flag(val id: String, val message: String)
