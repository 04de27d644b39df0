package app.rules

/**
 * A field definition: the [field] name, its [label], and whether it holds multiple values.
 */
data class Def(val field: String, val label: String, val multi: Boolean)
