package outbox

/** Thrown when a file saved with an outbox entry is missing. */
class MissingFileException(what: String) : Exception(
    "A file saved for this record is missing ($what), so this save cannot be sent. " +
        "Cancel it and capture again."
)
