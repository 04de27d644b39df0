package app.summary

/** Builds a [Summary] from the screen's lines and extra lines, titled [title]; blank and repeated lines are left out. */
object SummaryBuilder {
    fun build(lines: List<String>, extra: List<String>, title: String): Summary {
        val kept = (lines + extra).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (kept.isEmpty() && title.isBlank()) return Summary.NONE
        return Summary(title.trim(), kept)
    }
}
