package app.ui

/** Edits the default values saved for new records of [model]. */
class DefaultsEditor(val model: String)
