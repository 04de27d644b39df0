package app.calls

/** Phase of a tracked call shown on the call card: still ringing, or answered and talking. */
enum class CallState {
    RINGING,
    TALKING,
}
