package app.health

/** One folder's state, spelled for the user. */
data class FolderHealth(
    val label: String,
    val installed: Boolean,
    val granted: Boolean,
    val reachable: Boolean?,
)
