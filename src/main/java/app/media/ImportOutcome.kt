package app.media

/**
 * Result of adding one file to a capture session (CaptureSession.addFile): [inCapture] whether the
 * file is in the capture afterwards (added now or already there), [alreadyThere] whether it already
 * was; a file not taken has neither, and [message] says why.
 */
class ImportOutcome(
    val message: String,
    val inCapture: Boolean,
    val alreadyThere: Boolean,
)
