package app.rules

/** A note added to a field: its previous value, the new value and the added text. */
internal data class NoteAdded(val field: String, val newValue: String, val prev: String, val added: String) : ActivityChange()
