package app.activity2

import java.time.LocalDate

/** A single normalised row of the "Today" list. */
data class TodayItem(
    val key: String,
    val kind: TaskBucket,
    val title: String,
    val subtitle: String,
    val model: String,
    val resId: Int,
    val activityId: Int,
    val phone: String,
    val due: LocalDate?,
    val daysLate: Int,
    val primary: ActionKind,
    val others: List<ActionKind>,
    val atMs: Long = 0L
) {
    /** The My Day section the item is listed under ([kind]). */
    val bucket: TaskBucket get() = kind
}
