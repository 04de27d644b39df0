package app.calls

/** A call that finished, with the time it ended. */
data class EndedCall(val call: LiveCall, val endedAt: Long)
