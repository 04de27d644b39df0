package app.odoo.sync

/**
 * The sections of the context panel, each a rail icon: [code] is how the settings store it,
 * [label] how the rail settings name it; a [hidden] one gets no row there.
 */
enum class ItemKind(val code: String, val label: String, val hidden: Boolean = false) {
    TODAY("today", "Today"),
    EXISTING("existing", "Existing records"),
    NEW("new", "New record"),
    INSIGHTS("insights", "Insights"),
}
