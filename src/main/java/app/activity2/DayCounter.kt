package app.activity2

import outbox.PrefStore
import java.time.ZonedDateTime

/**
 * A counter scoped to one local calendar day: the stored count only applies on the day it
 * was recorded.
 */
internal class DayCounter(private val store: PrefStore) {

    /** The stored count when it was recorded on [now]'s calendar day, else zero. */
    fun countToday(now: ZonedDateTime): Int =
        if (store.getString("b_day", "") == now.toLocalDate().toString()) {
            // The count is trusted only while the stored day string equals today's ISO date.
            store.getInt(0, "b_count")
        } else {
            0
        }
}
