package app.ui

/** A toggle [key] switched to [enabled]. */
class ToggleChanged(val key: String, val enabled: Boolean)
