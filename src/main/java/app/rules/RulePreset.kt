package app.rules

/** A ready-made rule offered to the user, with its title and what it does. */
data class RulePreset(val id: String, val title: String, val description: String, val rule: SmartRule)
