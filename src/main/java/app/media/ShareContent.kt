package app.media

/** A capture's merged transcript, one entry per screen in order, and the texts waiting to be added. */
class ShareContent(val screens: List<ScreenTranscript>, val texts: List<String>) {
    /** The first non-blank line of the transcript, or null when there is none. */
    fun title(): String? = screens.asSequence().flatMap { it.lines.asSequence() }.firstOrNull { it.isNotBlank() }

    /** The whole transcript, screen after screen, then the waiting texts, one per line. */
    fun body(): String = (screens.flatMap { it.lines } + texts).joinToString("\n")
}

/**
 * Screen [id] at one-based [slot]: the [lines] it adds to the transcript, and how it overlaps the
 * screen above ([overlap], null for the first screen).
 */
class ScreenTranscript(val id: String, val slot: Int, val lines: List<String>, val overlap: LineOverlap?) {
    /** The one-based [slot]. */
    val index: Int get() = slot
    /** The lines that join no text of the screen above (none found in common), else null. */
    val extras: List<String>? get() = if (overlap != null && !overlap.hasOverlap) lines else null
}
