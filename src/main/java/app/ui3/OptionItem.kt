package app.ui3

/**
 * Holds one option row. The subtitle may be null.
 */
class OptionItem(
    val id: String,
    val label: String,
    val subtitle: String?,
    val selected: Boolean,
    val enabled: Boolean
)
