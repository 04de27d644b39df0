package app.summary

/** One summary card: its [count] of records, or the [message] of why it has none; counted at [updatedAt]. */
data class CardResult(
    val id: CardId,
    val status: CardStatus,
    val count: Int = 0,
    val message: String = "",
    val updatedAt: Long,
)
