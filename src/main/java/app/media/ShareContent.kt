package app.media

/** A capture's merged transcript, one entry per screen in order, and the texts waiting to be added. */
class ShareContent(val screens: List<ScreenTranscript>, val texts: List<String>)

/**
 * Screen [id] at one-based [slot]: the [lines] it adds to the transcript, and how it overlaps the
 * screen above ([overlap], null for the first screen).
 */
class ScreenTranscript(val id: String, val slot: Int, val lines: List<String>, val overlap: LineOverlap?)
