package app.menu

/**
 * One row of the command palette: what it shows and the [target] it runs (a RecordRef, an
 * AppAction, a Marker, a FindAction, or the model to create as a NamedException).
 */
data class PaletteEntry(
    val id: String,
    val kind: PaletteKind,
    val title: String,
    val subtitle: String,
    val icon: String,
    val target: Any?,
    val unavailableReason: String? = null,
    val favourite: Boolean = false,
    val pinned: Boolean = false,
    val details: String = "",
    val companyId: Int = 0,
    val companyName: String = "",
) {
    /** What a click runs: the [target]. */
    val action: Any? get() = target
}
