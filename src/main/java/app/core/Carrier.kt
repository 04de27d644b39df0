package app.core

import app.calls.CallLogRow
import app.calls.Long2Holder

/** A [message] with the [payload] it came with. */
class Carrier(val message: Any?, val payload: Any?) {
    companion object {
        /**
         * The call-log row closest in time to [anchor]'s start among [rows] dated from [from] to
         * [to], leaving out the rows in [linked]; null when none is in the window.
         */
        fun pickClosestCall(rows: List<CallLogRow>, anchor: Long2Holder, from: Long, to: Long, linked: Set<Long>): CallLogRow? =
            rows.filter { it.id !in linked && it.dateMs in from..to }.minByOrNull { kotlin.math.abs(it.dateMs - anchor.timestamp) }
    }
}
