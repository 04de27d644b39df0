package app.calls

/** The after-call sheet's choices: [manualHost] is the host the user picked, null for the lookup's own. */
data class CallFilters(val manualHost: ChatLine? = null)
