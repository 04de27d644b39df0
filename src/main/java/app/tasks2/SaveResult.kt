package app.tasks2

/**
 * Outcome of one save attempt: the resulting [state], a [message], and the updated
 * operation.
 */
internal class SaveResult(
    val state: SaveState, val message: String, val task: PendingOperation
)
