/*
 * Immutable value holding rule, name and text strings, with data-class equality over all three.
 */
package app.rules

data class NoteOut(val rule: String, val name: String, val text: String)
