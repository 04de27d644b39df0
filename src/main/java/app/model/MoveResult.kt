package app.model

/** How moving an agenda item to another day went: [moved], and the line to show. */
data class MoveResult(val moved: Boolean, val message: String)
