/*
 * Reduces one call's lookup result, card data and preference flags to the single LookupStatus to
 * display. Card data outranks the lookup result, and the flags decide whether an unknown or
 * offline call is hidden.
 */
package app.calls

data class InCallModel(
    val callId: Long,
    val phase: CallState,
    val direction: CallDirection,
    val number: String?,
    val lookup: LookupResult?,
    val card: CallCardData?,
    val canReadLog: Boolean,
    val askNew: Boolean,
    val onlyKnown: Boolean,
) {
    /**
     * Branches are tried in order, so the first match wins; a number with neither lookup nor card
     * falls through to LOOKING_UP.
     */
    fun displayState(): LookupStatus {
        val e = this.lookup
        val status = e?.status
        val problems = e?.problems
        val hasProblems = !problems.isNullOrEmpty()
        return when {
            // Without a number, outgoing calls report missing log permission or waiting; every
            // other direction is hidden.
            number == null -> when {
                direction == CallDirection.OUTGOING && !canReadLog -> LookupStatus.NO_PERMISSION
                direction == CallDirection.OUTGOING -> LookupStatus.WAITING_NUMBER
                else -> LookupStatus.HIDDEN
            }
            card != null && card.hasAnyData() -> LookupStatus.KNOWN
            card != null && card.problems.isNotEmpty() -> LookupStatus.ERROR
            // A lookup with problems still counts as KNOWN when its status is FOUND.
            hasProblems && status != LookupStatus.FOUND -> LookupStatus.ERROR
            status == LookupStatus.FOUND -> LookupStatus.KNOWN
            // Only onlyKnown without askNew hides these calls; every other mix of flags asks.
            status == LookupStatus.NOT_FOUND || status == LookupStatus.NO_PERMISSION -> {
                if (askNew) {
                    LookupStatus.UNKNOWN_ASK
                } else if (onlyKnown) {
                    LookupStatus.HIDDEN
                } else {
                    LookupStatus.UNKNOWN_ASK
                }
            }
            status == LookupStatus.OFFLINE -> {
                if (onlyKnown) LookupStatus.HIDDEN else LookupStatus.OFFLINE
            }
            status == LookupStatus.NOT_CONNECTED -> LookupStatus.NOT_CONNECTED
            status == LookupStatus.ERROR -> LookupStatus.ERROR
            card == null -> LookupStatus.LOOKING_UP
            askNew -> LookupStatus.UNKNOWN_ASK
            else -> LookupStatus.HIDDEN
        }
    }
}
