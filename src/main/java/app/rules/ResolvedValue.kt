package app.rules

/** A field value a rule sets: the [value] Odoo takes, the [rule] that set it, the field's [label] and how it reads ([display]). */
data class ResolvedValue(val value: Any, val rule: String, val label: String, val display: String)
