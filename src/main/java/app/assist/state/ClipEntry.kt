package app.assist.state

/** The clipboard's first item: when it was copied ([time], ms; 0 = unknown) and its [text]. */
data class ClipEntry(val time: Long, val text: String)
