package app.bubble

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** How long the user hides the side rail. */
enum class HideDuration(val label: String, val detail: String) {
    FIFTEEN_MINUTES("For 15 minutes", "Comes back by itself"),
    ONE_HOUR("For 1 hour", "Comes back by itself"),
    UNTIL_TOMORROW("Until tomorrow", "Comes back at 8:00"),
    UNTIL_TURNED_ON("Until I turn it on", "Stays hidden");

    /** When the hide ends, counted from [now]; null when it lasts until the user turns the rail on. */
    fun endsAt(now: Long): Long? = when (this) {
        FIFTEEN_MINUTES -> now + 15 * 60_000L
        ONE_HOUR -> now + 60 * 60_000L
        UNTIL_TOMORROW -> LocalDate.now().plusDays(1).atTime(LocalTime.of(8, 0))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        UNTIL_TURNED_ON -> null
    }
}
