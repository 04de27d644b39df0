package app.actions

/** The end of one submitted save [id]: its [status] and the [message] to show (empty when there is nothing to say). */
data class SaveOutcome(
    val id: String,
    val status: SaveStatus,
    val message: String,
)
