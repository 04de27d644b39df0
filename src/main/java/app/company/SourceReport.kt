package app.company

/** What one source reported: whether it answered, how many it found, and its error. */
data class SourceReport(val source: String, val ok: Boolean, val count: Int, val error: String)
