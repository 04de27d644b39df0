package app.media

/**
 * Result of adding one file to a capture session: [inCapture] when the file is in the capture
 * afterwards (added now, or [duplicate]: it already was); otherwise [message] says why not.
 */
class ImportOutcome(
    val message: String,
    val inCapture: Boolean,
    val duplicate: Boolean,
)
