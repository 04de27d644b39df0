package app.calls

import app.core.Carrier
import java.util.concurrent.TimeUnit

/**
 * One caller's number lookup: [source] loads the result for a number, and [cachedSource], when
 * there is one, a stored result that can show sooner; [results] keeps each call state's result
 * (guarded by [lock]); [activeStateId] is the state on screen. After a chat call the number is
 * looked up in the phone's call log, tried after each of [retryDelays] (waited with [sleeper]),
 * from the call bridge in [matcher]'s payload; the number found goes to [result]. [token] names
 * the latest lookup; [knownIds] are log rows already linked, guarded by [lock].
 */
class ChatItem(
    val source: NumberLoader,
    val cachedSource: NumberLoader?,
    val retryDelays: List<Long>,
    val sleeper: TimeUnit,
    val matcher: Carrier,
    val result: Result,
) {

    /** Loads the lookup result for a number key. */
    fun interface NumberLoader {
        fun load(key: String): Any?
    }

    /** Where the number found goes. */
    fun interface Result {
        fun post(number: String)
    }

    val lock = Any()
    val results = HashMap<Int, LookupResult>()
    @Volatile var activeStateId = 0
    @Volatile var token: Long = 0L
    val knownIds = LinkedHashSet<Long>()

    /** Shows [result] for the call the tracker follows, in [state]. */
    fun publish(state: CallState, tracker: CallStateTracker, result: LookupResult) {
        val call = tracker.settledCall ?: return
        tracker.emit(call, state, result)
    }
}

/** The fields a call screen reads and writes on records of [kind]. */
class CaptureSection(val kind: ResultKind, val readFields: List<String>, val writeFields: List<String>)

/** The client a call screen reads records through. */
typealias RecordClient = app.capture.model.OdooClient
