package app.menu

/**
 * What ShortcutBuilder.buildShortcut gives: the built [item], or null with the [field] at fault
 * and the [message] to show; empty field and message on success.
 */
data class ShortcutResult(val item: ShortcutSpec?, val field: String, val message: String)
