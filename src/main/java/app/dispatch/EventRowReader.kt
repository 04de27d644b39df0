package app.dispatch

import android.database.Cursor
import app.runtime.a_2
import app.runtime.b_2
import persistence.StoredEvent
import persistence.TransactionFunction
import s0.Encoding

/**
 * Reads events rows (_id, transport_name, timestamp_ms, uptime_ms, payload_encoding, payload, code,
 * inline) of one destination ([context]) into [events]. [store] is the event store they come from;
 * [kind] is the reader's number (5).
 */
class EventRowReader(
    @JvmField val store: Any?,
    @JvmField val events: ArrayList<StoredEvent>,
    @JvmField val context: b_2,
    @JvmField val kind: Int,
) : TransactionFunction {
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            val encoding = cursor.getString(4)
            val payload = cursor.getBlob(5) ?: ByteArray(0)
            events.add(StoredEvent(cursor.getLong(0), context, a_2(cursor.getString(1), Encoding(encoding ?: "proto"), payload)))
        }
        return null
    }
}
