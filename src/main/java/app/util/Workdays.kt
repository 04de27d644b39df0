package app.util

import java.time.DayOfWeek

/** A set of working days, kept as a bit mask: bit 0 is Monday ... bit 6 Sunday. */
data class Workdays(val days: Set<DayOfWeek>) {
    companion object {
        /** Monday to Friday. */
        const val MONDAY_TO_FRIDAY = 0b0011111

        /** The days whose bits are set in [mask]. */
        @JvmStatic
        fun fromMask(mask: Int): Workdays =
            Workdays(DayOfWeek.values().filter { mask and (1 shl it.ordinal) != 0 }.toSet())
    }
}
