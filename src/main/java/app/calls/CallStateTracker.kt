/*
 * Tracks the current phone call and turns number and card lookups into in-call overlay states.
 * onCallChanged marks a call as current, may publish an early state, and starts background lookups
 * through io. Their results are stored in lookups and contacts, keyed by call id, and are
 * published through emit or publishCachedState only while lastCallId still names that call.
 * publish drops a state equal to latestState under lock and posts the overlay callback to the main
 * looper. onCallEnded clears the per-call data, hides the overlay and, when enabled, records the
 * call with its stored lookup in callLog.
 */
package app.calls

import android.os.Handler
import android.os.Looper
import app.support.CallBridge

/** Keeps the latest in-call UI state and skips republishing an unchanged one. */
class CallStateTracker(
    val settingsProvider: () -> CallSettings,
    val quietMinuteProvider: () -> Int,
    val callLog: CallLog,
    val resolver: CallBridge,
    val overlay: CallBridge,
    val io: (() -> Unit) -> Unit,
    val canResolveNumbers: () -> Boolean,
    val showUnknownCalls: () -> Boolean,
    val customerLookup: CallCardDataLookup?,
    val appNavigationLookup: CallCardDataLookup?,
    val leadingOutgoingNumber: () -> String?,
    val missedCallLog: CallLog,
) : CallListener {
    /**
     * Id of the tracked call, or 0 when none. Background tasks compare it with their own call id
     * to drop results for a call that has changed or ended; it is volatile because io threads read
     * it.
     */
    @Volatile var lastCallId = 0L
    var latestState: InCallModel? = null
    /**
     * Last call seen by onCallChanged; onCallEnded clears it only when the ids match.
     */
    @Volatile var settledCall: LiveCall? = null
    val stateListener: (Any?) -> Unit = {}
    /**
     * Sleep intervals for the dialed-number poll: at most five tries, 25,800 ms in all before it
     * gives up.
     */
    val delays = listOf(800L, 2_000L, 4_000L, 7_000L, 12_000L)
    /**
     * Receives a dialed number when the call itself carries none; by default it does nothing.
     */
    var onOutgoingNumber: (String) -> Unit = {}
    val active = LinkedHashSet<String>()
    /**
     * Resolver results per call id, stored only while the call is current. They are reused when
     * the same number shows up again and handed to the call log when the call ends.
     */
    val lookups = HashMap<Long, LookupResult>()
    /**
     * Guards latestState, lookups and contacts, which the main thread and io tasks both touch.
     */
    val lock = Any()
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cards found by customerLookup or appNavigationLookup, per call id.
     */
    val contacts = HashMap<Long, CallCardData>()

    /**
     * Decides whether a lookup result deserves a popup, then either publishes it with any stored
     * card or hides the overlay.
     */
    fun emit(call: LiveCall, phase: CallState, lookup: LookupResult) {
        val settings = settingsProvider()
        if (!settings.enabled || !settings.duringCallPopup || isInQuietHours()) return
        val contact = synchronized(lock) { contacts[call.id] }
        // Something is worth showing when the lookup found a match or the stored card holds data.
        val shouldShow = lookup.isFound || contact?.hasAnyData() == true
        val askNew = settings.askNewCustomer &&
            (lookup.status == LookupStatus.NOT_FOUND ||
                lookup.status == LookupStatus.UNKNOWN_NUMBER) &&
            contact?.hasAnyData() != true
        // These are cases the user can still act on: a failed or disconnected lookup, matches
        // without a confirmed find, or an empty card that has saved fields.
        val actionable =
            lookup.status == LookupStatus.ERROR ||
                lookup.status == LookupStatus.NOT_CONNECTED ||
                (lookup.matches.isNotEmpty() && !shouldShow) ||
                (contact != null && !contact.hasAnyData() && contact.savedFields.isNotEmpty())
        // Under only-known numbers, a call with nothing to show, ask or act on hides the overlay.
        // For example, NOT_FOUND with askNewCustomer off and no card gets here. latestState is
        // reset so that a later identical state is posted again.
        if (!shouldShow && settings.onlyKnownNumbers && !askNew && !actionable) {
            synchronized(lock) { latestState = null }
            val callback = overlay.callback
            mainHandler.post { callback(null, null) }
            return
        }
        publish(
            InCallModel(
                callId = call.id,
                phase = phase,
                direction = call.direction,
                number = call.number,
                lookup = lookup,
                card = contact,
                canReadLog = showUnknownCalls(),
                askNew = settings.askNewCustomer,
                onlyKnown = settings.onlyKnownNumbers,
            ),
        )
    }

    // The overlay is only touched on the main thread.
    fun publish(state: InCallModel) {
        // The compare and the set sit in one lock block, so two threads publishing an equal state
        // (by InCallModel's equals) post it only once.
        synchronized(lock) {
            if (latestState == state) return
            latestState = state
        }
        val context = overlay.context
        val callback = overlay.callback
        mainHandler.post { callback(context, state) }
    }

    /**
     * Settings are read once here, and the same object is used for every check below.
     */
    override fun onCallChanged(call: LiveCall) {
        val settings = settingsProvider()
        if (!settings.enabled) return
        // The call is recorded as current even when the popup is off, so older background tasks
        // stop delivering.
        lastCallId = call.id
        settledCall = call
        // With the popup off, in quiet hours, or with numbers unresolvable, nothing is published
        // and no lookup starts.
        if (!settings.duringCallPopup || isInQuietHours() || !canResolveNumbers()) return
        // An outgoing call can lack its number while the connection is set up; the dialed one is used then.
        val outgoing = if (call.number == null && call.direction == CallDirection.OUTGOING) {
            leadingOutgoingNumber()
        } else {
            null
        }
        // When the dialed number is known, it goes to onOutgoingNumber and this method does
        // nothing more.
        if (outgoing != null) {
            onOutgoingNumber(outgoing)
            return
        }
        val number = call.number
        if (number == null) {
            val showUnknown = showUnknownCalls()
            // An unknown-number state is shown for outgoing calls, and for incoming ones when
            // only-known numbers is off. Its lookup has an empty number and the status
            // UNKNOWN_NUMBER.
            if (call.direction == CallDirection.OUTGOING || !settings.onlyKnownNumbers) {
                val current = settingsProvider()
                val unknown = InCallModel(
                    callId = call.id,
                    phase = if (call.answeredAt == null) CallState.RINGING else CallState.TALKING,
                    direction = call.direction,
                    number = null,
                    lookup = LookupResult("", LookupStatus.UNKNOWN_NUMBER),
                    card = null,
                    canReadLog = showUnknown,
                    askNew = current.askNewCustomer,
                    onlyKnown = current.onlyKnownNumbers,
                )
                publish(unknown)
            }
            // An incoming call that is still ringing stops here. Outgoing or answered calls go on
            // to poll.
            if (call.direction != CallDirection.OUTGOING && call.answeredAt == null) return
            if (showUnknownCalls()) {
                // Polls for the dialed number at growing intervals while this call is still current.
                io {
                    // The loop stops once another call becomes current or a number arrives. If all
                    // five tries fail, nothing further happens.
                    for (delay in delays) {
                        Thread.sleep(delay)
                        if (lastCallId != call.id) break
                        val dialed = leadingOutgoingNumber() ?: continue
                        onOutgoingNumber(dialed)
                        break
                    }
                }
                return
            }
            return
        }
        val phase = if (call.answeredAt == null) CallState.RINGING else CallState.TALKING
        val placeholder = synchronized(lock) {
            // A stored result is reused only if SimSupport.samePhoneNumber matches it to this
            // number, so a changed number gets a fresh lookup.
            lookups[call.id]?.takeIf { SimSupport.samePhoneNumber(it.number, number) }
        }
        val early = synchronized(lock) {
            contacts[call.id]?.takeIf { SimSupport.samePhoneNumber(it.number, number) }
        }
        if (placeholder != null) {
            emit(call, phase, placeholder)
            return
        }
        // With only-known numbers off, a state with no lookup yet (plus any early card) shows at
        // once while the resolver runs.
        if (!settings.onlyKnownNumbers) {
            publish(
                InCallModel(
                    callId = call.id,
                    phase = phase,
                    direction = call.direction,
                    number = number,
                    lookup = null,
                    card = early,
                    canReadLog = showUnknownCalls(),
                    askNew = settings.askNewCustomer,
                    onlyKnown = settings.onlyKnownNumbers,
                ),
            )
        }
        // The current-call check and the store share one lock block, so a result is never stored
        // for a call that had already been replaced at that moment.
        io {
            val result = resolver.lookup(number)
            val stillCurrent = synchronized(lock) {
                (lastCallId == call.id).also { if (it) lookups[call.id] = result }
            }
            if (stillCurrent) emit(call, phase, result)
        }
        val customer = customerLookup
        val other = appNavigationLookup
        if (customer != null) {
            io {
                // The navigation lookup is a fallback, tried only when the customer lookup returns
                // null. Without customerLookup, neither runs.
                val card = customer.find(number) ?: other?.find(number)
                if (card != null) {
                    val stillCurrent = synchronized(lock) {
                        (lastCallId == call.id).also { if (it) contacts[call.id] = card }
                    }
                    // The card is merged with any stored lookup by publishCachedState rather than
                    // shown alone.
                    if (stillCurrent) publishCachedState(call, phase)
                }
            }
        }
    }

    override fun onCallEnded(e: EndedCall) {
        val callId = e.call.id
        // Only the tracked call resets the id, so the end of an older call does not cancel a newer
        // call's lookups.
        if (lastCallId == callId) lastCallId = 0L
        // The stored lookup, possibly null, is removed here and passed on to callLog.record.
        val result = synchronized(lock) { lookups.remove(callId) }
        synchronized(lock) { contacts.remove(callId) }
        val current = settledCall
        if (current != null && current.id == callId) settledCall = null
        // latestState is cleared so the next publish always posts, even for a state equal to the
        // last one.
        synchronized(lock) { latestState = null }
        val callback = overlay.callback
        mainHandler.post { callback(null, null) }
        // The overlay is hidden even when disabled; only logging depends on the enabled flag.
        if (!settingsProvider().enabled) return
        io { callLog.record(e, result) }
    }

    /**
     * Republishes a state built from the stored card and lookup once a card arrives. Without a
     * stored card it does nothing.
     */
    fun publishCachedState(call: LiveCall, phase: CallState) {
        val settings = settingsProvider()
        if (!settings.enabled || !settings.duringCallPopup || isInQuietHours()) return
        val lookup = synchronized(lock) { lookups[call.id] }
        val contact = synchronized(lock) { contacts[call.id] } ?: return
        // An empty card with no lookup yet has nothing to add.
        if (!contact.hasAnyData() && lookup == null) return
        // An empty card under only-known numbers is shown only when the lookup has matches to offer.
        if (!contact.hasAnyData() && lookup?.isFound != true &&
            !settings.askNewCustomer && settings.onlyKnownNumbers && contact.savedFields.isEmpty() &&
            lookup?.matches.isNullOrEmpty()
        ) {
            return
        }
        // Without a stored lookup, one is built from the card: FOUND if the card has data,
        // otherwise NOT_FOUND.
        publish(
            InCallModel(
                callId = call.id,
                phase = phase,
                direction = call.direction,
                number = call.number ?: contact.number,
                lookup = lookup ?: LookupResult(
                    contact.number,
                    if (contact.hasAnyData()) LookupStatus.FOUND else LookupStatus.NOT_FOUND,
                ),
                card = contact,
                canReadLog = showUnknownCalls(),
                askNew = settings.askNewCustomer,
                onlyKnown = settings.onlyKnownNumbers,
            ),
        )
    }

    /**
     * Minutes are counted from midnight, 0 to 1439. Equal start and end mean no window.
     */
    fun isInQuietHours(): Boolean {
        val settings = settingsProvider()
        val minute = quietMinuteProvider()
        val to = settings.quietToMinute
        val from = settings.quietFromMinute
        if (!settings.quietHoursOn || from == to) return false
        // Example: from 1320 to 420, a now of 1380 is quiet and 600 is not. From 540 to 1020, 600
        // is quiet.
        val now = minute.coerceIn(0, 1439)
        // A window whose end lies before its start wraps past midnight.
        return if (from < to) now in from until to else now >= from || now < to
    }
}
