package app.form

/** Search settings: which models to search and how results behave. */
data class SearchOptions(
    val models: List<String>,
    val autoOpenSingle: Boolean,
    val recentsMax: Int,
)
