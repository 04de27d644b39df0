package app.activity3

import java.time.LocalDate
import java.time.chrono.ChronoLocalDate

/** True while the date is not after the later of startDate and endDate. */
class DateNotAfterFilter(
    val startDate: LocalDate,
    val endDate: LocalDate,
    val mode: Int,
) : Function1<LocalDate, Boolean> {
    override fun invoke(d: LocalDate): Boolean {
        val value = when (mode) {
            0 -> d.isAfter(maxOf<ChronoLocalDate>(startDate, endDate))
            else -> d.isAfter(maxOf<ChronoLocalDate>(startDate, endDate))
        }
        val value2 = !value
        return value2
    }
}
