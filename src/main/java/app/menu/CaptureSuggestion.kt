/*
 * Describes a record suggested from saved capture history. Two suggestions count as the same when
 * model and id match, and the alias members expose fields under other names.
 */
package app.menu

class CaptureSuggestion(
    val model: String,
    val id: Int,
    val title: String,
    val subtitle: String,
    val modelLabel: String,
    val entryId: Long,
) {
    fun isSameAs(other: CaptureSuggestion): Boolean {
        return model == other.model && id == other.id
    }

    // The names the saved navigation lists use.
    val recordId: Int get() = id
    val label: String get() = modelLabel
    val at: Long get() = entryId
    fun sameAs(other: CaptureSuggestion): Boolean = isSameAs(other)
}
