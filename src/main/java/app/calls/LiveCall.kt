package app.calls

/** A tracked phone call. */
data class LiveCall(
    val id: Long,
    val direction: CallDirection,
    val number: String?,
    val startedAt: Long,
    val answeredAt: Long?
)
