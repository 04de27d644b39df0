package app.form

/**
 * A plain class, so two instances compare by identity, not content.
 */
internal class NamedValue(
    val order: Int,
    val name: String,
) {
    /** [name] under the name the company section's rows show. */
    val title: String get() = name
}
