package app.menu

/** The sections of the command palette. */
enum class PaletteKind(val label: String) {
    FIND("Find"), CREATE("Create"), RECORDS("Records"), APPS("Apps"), EXT("More");

    companion object {
        /** The order the sections are shown in, by name. */
        @JvmField
        val order: List<String> = entries.map { it.name }

        /** The sections ranked together by the search, in their tie-break order. */
        @JvmField
        val rankable: List<String> = listOf(CREATE.name, RECORDS.name, APPS.name)
    }
}
