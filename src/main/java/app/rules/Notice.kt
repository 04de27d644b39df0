/*
 * Has the same three-string shape as NoteOut but is a distinct type, so the two never compare
 * equal.
 */
package app.rules

data class Notice(val rule: String, val name: String, val text: String)
