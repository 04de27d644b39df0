package app.assist.state

/**
 * A picture or document seen in the screen's messages: its [kind], and the [dedupeKey] by which
 * the same one read twice (e.g. from two scans) is kept once.
 */
class ScreenEntry(val kind: MediaKind, val dedupeKey: String)

/** [ScreenEntry.dedupeKey] as a call (RecordEditDispatcher). */
fun ScreenEntry.key(): String = dedupeKey
