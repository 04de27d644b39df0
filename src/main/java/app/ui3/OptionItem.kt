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
) {
    /** Marked with a star in the list (the usual choice). */
    val selectedFlag: Boolean get() = selected
    val hint: String? get() = subtitle
}
