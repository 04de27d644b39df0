package app.calls

/**
 * One caller's number lookup while the call goes through its states: [source] loads the result
 * for a number, and [cachedSource], when there is one, a stored result that can show sooner.
 * [results] keeps each state's result (guarded by [lock]); [activeStateId] is the state on screen.
 */
class ChatItem(val source: NumberLoader, val cachedSource: NumberLoader?) {

    /** Loads the lookup result for a number key. */
    fun interface NumberLoader {
        fun load(key: String): Any?
    }

    val lock = Any()
    val results = HashMap<Int, LookupResult>()
    @Volatile var activeStateId = 0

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
