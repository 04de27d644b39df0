package app.activity2

import java.time.LocalDate

/**
 * The Today snapshot: the agenda [items] as of [asOf] for the day [today], the dashboard
 * counts and the [notes].
 */
internal data class TodayData(
    val asOf: Long,
    val today: LocalDate,
    val items: List<TodayItem>,
    @JvmField val overdue: Int,
    @JvmField val dueToday: Int,
    @JvmField val noActivity: Int,
    @JvmField val stale: Int,
    @JvmField val missed: Int,
    val notes: List<String>,
)
