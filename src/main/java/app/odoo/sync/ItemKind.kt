package app.odoo.sync

/**
 * The sections of the context panel, each a rail icon: [code] is how the settings store it,
 * [label] how the rail settings name it; a [hidden] one gets no row there.
 */
enum class ItemKind(val code: String, val label: String, val hidden: Boolean = false) {
    TODAY("today", "Today"),
    EXISTING("existing", "Existing records"),
    NEW("new", "New record"),
    INSIGHTS("insights", "Insights");

    /** The rail icon's drawable name (without ic_), as the records-panel rows show it. */
    val iconName: String get() = when (this) {
        TODAY -> "sun"
        EXISTING -> "search"
        NEW -> "plus"
        INSIGHTS -> "chart"
    }

    /** The stored id the settings reader matches ([code]). */
    val id: String get() = code
}
