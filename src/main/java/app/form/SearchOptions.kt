package app.form

/** Search settings: which models to search and how results behave. */
data class SearchOptions(
    val models: List<String>,
    val autoOpenSingle: Boolean,
    val recentsMax: Int,
) {
    /** How many recent records are kept ([recentsMax]), as the navigator's recents write reads it. */
    val threadCount: Int get() = recentsMax
}
