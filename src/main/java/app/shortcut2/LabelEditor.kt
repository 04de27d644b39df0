package app.shortcut2

/**
 * Edits of the shortcut screen, each on the shortcut with the given id, over a copy of the
 * workspace's [shortcuts]; the caller saves the result.
 */
class LabelEditor(initial: List<Shortcut>) {
    var shortcuts: List<Shortcut> = initial
        private set

    /** Replaces the shortcut with [id] by [transform] of it; the id itself never changes. */
    fun updateShortcut(id: String, transform: (Shortcut) -> Shortcut) {
        shortcuts = shortcuts.map { if (it.id == id) transform(it).copy(id = id) else it }
    }

    fun replaceIcon(id: String, icon: String) = updateShortcut(id) { it.copy(icon = icon) }

    fun replaceColour(id: String, colour: String) = updateShortcut(id) { it.copy(colour = colour) }

    fun replaceFindModels(id: String, models: List<String>) = updateShortcut(id) { it.copy(findModels = models) }

    /** Sets [field]'s default on the shortcut. */
    fun setDefault(id: String, field: String, value: DefaultValue) =
        updateShortcut(id) { it.copy(defaults = it.defaults + (field to value)) }

    /** Moves the shortcut to [index], clamped to the list. */
    fun moveShortcut(id: String, index: Int) {
        val from = shortcuts.indexOfFirst { it.id == id }
        if (from < 0) return
        shortcuts = shortcuts.toMutableList().apply { add(index.coerceIn(0, lastIndex), removeAt(from)) }
    }

    /** A copy with a new id, right after the shortcut; at most 60 shortcuts. */
    fun duplicateShortcut(id: String) {
        val i = shortcuts.indexOfFirst { it.id == id }
        if (i < 0 || shortcuts.size >= 60) return
        val src = shortcuts[i]
        shortcuts = shortcuts.toMutableList().apply { add(i + 1, src.copy(id = ShortcutIds.newId(), label = src.label + " (copy)")) }
    }

    fun removeShortcut(id: String) {
        shortcuts = shortcuts.filter { it.id != id }
    }
}
