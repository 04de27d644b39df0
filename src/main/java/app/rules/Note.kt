/*
 * A content item that holds one plain text note.
 */
package app.rules

data class Note(val text: String) : ContentItem()
