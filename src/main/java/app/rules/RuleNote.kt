package app.rules

/** A note that a fired rule adds, with the rule's id and name. */
data class RuleNote(val id: String, val name: String, val note: String)
