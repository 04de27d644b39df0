package app.health

/** One folder's state, spelled for the user. */
data class FolderHealth(
    val label: String,
    val installed: Boolean,
    val granted: Boolean,
    val reachable: Boolean?,
) {
    /** The app the folder belongs to, as the health rows name it. */
    val appLabel: String get() = label
}
