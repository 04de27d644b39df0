package app.menu2

/** Notes on how a menu snapshot was read: no menus found, details cut short, time ran out, or served from the offline copy. */
enum class Chunk {
    NO_MENUS, DETAILS_PARTIAL, TIME_BUDGET, OFFLINE_CACHE;

    /** The words of the note's name, in lower case ("details", "partial"). */
    val parts: List<String> get() = name.lowercase().split('_')
}
