/*
 * Holds an id and a name, with the reason in why.
 */
package app.rules

data class Skipped(val id: String, val name: String, val why: String)
