package app.filter

/** The Insights set of one role: its [key] and [label], the [cards] shown and the [filters] watched. */
data class DashRoleData(
    val key: String,
    val label: String,
    val cards: List<CardId>,
    val filters: List<FilterSpec>,
) {
    /** The preset id a dashboard state stores for this role. */
    val presetId: String get() = key
}

/** The name the Insights role picker uses for a role set. */
typealias DashboardRole = DashRoleData
