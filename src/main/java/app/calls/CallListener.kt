package app.calls

/** Receives what CallTracker makes of the phone's call states. */
interface CallListener {
    /** A call started, or its number or answer time became known. */
    fun onCallChanged(call: LiveCall)

    /** The current call ended. */
    fun onCallEnded(e: EndedCall)
}
