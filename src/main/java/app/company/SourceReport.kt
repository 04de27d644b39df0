package app.company

/** What one source reported: whether it answered, how many it found, and its error. */
data class SourceReport(val count: Int, val source: String, val error: String, val ok: Boolean)
