/*
 * Turns state changes into one call record at a time: leaving IDLE starts a LiveCall (RINGING as
 * incoming, OFFHOOK directly as outgoing and answered at start), OFFHOOK after RINGING stamps
 * answeredAt, and IDLE ends the call with an EndedCall. A number that arrives before any call
 * exists is parked and taken by the next incoming call within 3000 ms. Later numbers only fill a
 * call number that is still null. fillCallNumber and startCall take no lock of their own, and here
 * they are reached only from the two synchronized methods.
 */
package app.calls

/**
 * Merges phone state changes and separately delivered numbers into at most one LiveCall at a time.
 * Every change goes to dispatcher.
 */
class CallTracker(
    val clock: () -> Long,
    val dispatcher: CallListener
) {
    /**
     * Used as the LiveCall id, so ids start at 1.
     */
    var callCounter = 0L
    var currentCall: LiveCall? = null
    /**
     * Null until the first state arrives, and that null is how a call already in progress at start
     * is detected.
     */
    var state: ChatLogger? = null
    var pendingNumber: String? = null
    var pendingTime = 0L
    /**
     * Set while that earlier call lasts. Both entry points ignore input until the next IDLE clears
     * it.
     */
    var suppressed = false

    @Synchronized
    fun onNumberReceived(number: String?) {
        if (suppressed) return
        // Rejects null and placeholder text, so the !! below cannot throw.
        if (PhoneNumbers.parseNumber(number) == null) return

        val cleaned = number!!.trim()
        if (currentCall == null) {
            if (state != ChatLogger.RINGING) {
                pendingNumber = cleaned
                pendingTime = clock()
            }
        } else {
            fillCallNumber(cleaned)
        }
    }

    @Synchronized
    fun onStateChanged(newState: ChatLogger, number: String?) {
        val cleaned = if (PhoneNumbers.parseNumber(number) != null) number?.trim() else null
        val previousState = state

        state = newState

        // Example: a first event of OFFHOOK sets suppressed, a later RINGING is ignored, IDLE
        // clears the flag, and only then can a call start.
        if (previousState == null && newState != ChatLogger.IDLE) {
            suppressed = true
            return
        }

        if (suppressed) {
            if (newState == ChatLogger.IDLE) {
                suppressed = false
            }
            return
        }

        if (newState == previousState) {
            fillCallNumber(cleaned)
            return
        }

        val call = currentCall

        when (newState) {
            ChatLogger.IDLE -> {
                // Dropping the parked number stops it from attaching to a later call.
                pendingNumber = null
                if (call != null) {
                    currentCall = null
                    val endEvent = EndedCall(call, clock())
                    dispatcher.onCallEnded(endEvent)
                }
            }
            ChatLogger.RINGING -> {
                if (call == null) {
                    startCall(CallDirection.INCOMING, cleaned, false)
                } else if (call.answeredAt == null) {
                    fillCallNumber(cleaned)
                }
            }
            ChatLogger.OFFHOOK -> {
                if (call == null) {
                    startCall(CallDirection.OUTGOING, cleaned, true)
                } else if (call.answeredAt == null) {
                    val now = clock()
                    currentCall = call.copy(
                        number = call.number ?: cleaned,
                        answeredAt = now
                    )
                    dispatcher.onCallChanged(currentCall!!)
                } else {
                    fillCallNumber(cleaned)
                }
            }
        }
    }

    fun fillCallNumber(number: String?) {
        val call = currentCall ?: return
        if (number != null && call.number == null) {
            currentCall = call.copy(number = number)
            dispatcher.onCallChanged(currentCall!!)
        }
    }

    fun startCall(direction: CallDirection, dialedNumber: String?, dialed: Boolean) {
        val now = clock()
        val fromNumber = pendingNumber
        // Example: a number parked at 10000 and RINGING at 12500 give 2500 ≤ 3000, so the parked
        // number is used. A number carried by the state event still takes precedence.
        val validPending = if (fromNumber != null && direction == CallDirection.INCOMING && now - pendingTime <= 3000L) {
            fromNumber
        } else {
            null
        }
        pendingNumber = null
        callCounter++

        val info = LiveCall(
            id = callCounter,
            direction = direction,
            number = dialedNumber ?: validPending,
            startedAt = now,
            answeredAt = if (dialed) now else null
        )
        currentCall = info
        dispatcher.onCallChanged(info)
    }
}
