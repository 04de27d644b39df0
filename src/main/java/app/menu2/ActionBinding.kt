/*
 * Immutable record of an action's type, name, label, model and values.
 */
package app.menu2

data class ActionBinding(
    val type: Int,
    val name: String,
    val sequence: Int,
    val label: String,
    val actionModel: String,
    val flags: Int,
    val values: List<Any?>
)
