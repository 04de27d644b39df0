package app.util

import outbox.DraftUtils
import java.time.LocalTime

/** How long ago a time was ("5 min ago"), by ViewFactory.formatTimeAgo. */
object TimeFormatter {
    @JvmStatic fun relativeTimeString(then: Long, now: Long): String = ViewFactory.formatTimeAgo(now, then)
}

/** A time of day given in minutes after midnight, as the app writes times. */
object TimeFormat {
    @JvmStatic fun format(minutesOfDay: Int): String =
        LocalTime.of(minutesOfDay / 60, minutesOfDay % 60).format(DraftUtils.TIME_FORMAT)
}
