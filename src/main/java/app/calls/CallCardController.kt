package app.calls

/** One call whose card is loading: [key] names it in the card cache, [model] is its state as last shown. */
class ActiveCall(val key: String, val model: InCallModel)

/**
 * Keeps each call's loaded card under the call's key (guarded by [lock]) and redraws the card
 * of the call on screen ([currentKey]).
 */
class CallCardController {
    val lock = Any()
    val cachedMatches = HashMap<String, CallCardData>()
    @Volatile var currentKey: String? = null

    /** Binds the call's cached card to [view], on the view's thread. */
    fun showCard(call: ActiveCall, view: CallCardView) {
        val card = synchronized(lock) { cachedMatches[call.key] } ?: return
        view.post { view.bind(call.model.copy(card = card)) }
    }
}
