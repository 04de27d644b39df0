package app.shortcut2

/** The blocks of the home screen, in their default order; [code] is the stored key. */
enum class HomeSection(val code: String) {
    QUICK("quick"),
    TODAY("today"),
    RECENTS("recents"),
    APPS("apps");

    /** The stored key. */
    val key: String get() = code

    companion object {
        @JvmField
        val defaultSections: List<HomeSection> = entries.toList()

        @JvmField
        val allSections: List<HomeSection> = defaultSections

        @JvmField
        val defaults: List<HomeSection> = defaultSections
    }
}
