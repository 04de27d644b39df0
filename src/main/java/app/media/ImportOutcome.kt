package app.media

/**
 * Result of adding one file to a capture session. As CaptureSession.addFile sets them and its
 * readers count them: [duplicate] is set when the file is in the capture afterwards (added now or
 * already there), [rejected] when it already was; a file not taken has neither, and [message]
 * says why.
 */
class ImportOutcome(
    val message: String,
    val duplicate: Boolean,
    val rejected: Boolean,
)
