package app.shortcut2

/** A workspace shortcut as the launcher shows it: labels, icon name, colour, rank and intent extras. */
data class DynamicShortcutData(
    val shortcutId: String,
    val shortLabel: String,
    val longLabel: String,
    val icon: String,
    val colour: String,
    val rank: Int,
    val extras: Map<String, String>,
)
