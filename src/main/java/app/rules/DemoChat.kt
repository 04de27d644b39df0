package app.rules

/** A demo chat; each line carries a flag marking it hidden. */
data class DemoChat(
    val id: String,
    val title: String,
    val language: String,
    val lines: List<Pair<String, Boolean>>,
) {
    /**
     * Hidden lines are dropped, not blanked, so visible lines join with no gaps.
     */
    val visibleText: String get() = lines.filter { !it.second }.joinToString("\n") { it.first }
}
