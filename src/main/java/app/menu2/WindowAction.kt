/*
 * Holds a window action's fields; hasFormView accepts blank modes or a trimmed "form" entry, as in
 * "list, form".
 */
package app.menu2

class WindowAction(
    val id: Int,
    val name: String,
    val xmlId: String,
    val viewModes: String,
    val target: String,
    val context: Map<String, String>,
    val readOnly: Boolean
) {
    fun hasFormView(): Boolean {
        return viewModes.isBlank() || viewModes.split(',').any { it.trim() == "form" }
    }
}
