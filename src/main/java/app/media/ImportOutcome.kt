package app.media

/** Result of adding one file to a capture session. */
class ImportOutcome(
    val message: String,
    val duplicate: Boolean,
    val rejected: Boolean,
)
