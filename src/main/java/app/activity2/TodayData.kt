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
    val overdue: Int,
    val dueToday: Int,
    val noActivity: Int,
    val stale: Int,
    val missed: Int,
    val notes: List<String>,
)
