package app.velmelor

/** One on/off entry of a toggle list page, found by [id]. */
data class ToggleItem(val id: String, val enabled: Boolean)

/** Sets [enabled] on the entry with [id]; the other entries stay as they are. */
fun MutableList<ToggleItem>.updateItem(id: String, enabled: Boolean) {
    replaceAll { if (it.id == id) it.copy(enabled = enabled) else it }
}
