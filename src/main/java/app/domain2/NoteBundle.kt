/*
 * Carries a name, notes and JSON values; messages always starts empty.
 */
package app.domain2

import app.menu.DialogMessage
import org.json.JSONObject

internal class NoteBundle(
    val name: String,
    val notes: String,
    val values: JSONObject
) {
    val messages: List<DialogMessage> = emptyList()
}
