package app.shortcut2

/** A field's preset value on a shortcut: the stored [value], the [label] shown, and whether it is a many-value field. */
data class DefaultValue(
    val value: String,
    val label: String,
    val multi: Boolean = false,
)
