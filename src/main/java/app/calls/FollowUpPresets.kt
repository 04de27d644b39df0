/*
 * Supplies fixed follow-up choices: three built-in ActivityPreset templates, each with a day
 * offset, an optional time and lowercase name hints, plus labeled quick-choice dates computed from
 * a day the caller passes in rather than from the clock.
 */
package app.calls

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/**
 * Date chips keep a fixed order; Next Monday uses TemporalAdjusters.next, which is strictly after
 * today, so on a Monday it matches Next week, both seven days ahead.
 */
object FollowUpPresets {

    /** Built-in templates. */
    val templates: List<ActivityPreset> = listOf(
        ActivityPreset(
            "call_tomorrow", "Call tomorrow 10:00", "Call",
            days = 1, time = LocalTime.of(10, 0),
            category = "phonecall", nameHints = listOf("call"),
        ),
        ActivityPreset(
            "quotation", "Send quotation", "Send quotation",
            days = 1, time = null,
            category = null, nameHints = listOf("quot", "email", "mail"),
        ),
        ActivityPreset(
            "follow_3d", "Follow up in 3 days", "Follow up",
            days = 3, time = null,
            category = null, nameHints = listOf("to-do", "todo", "to do", "follow"),
        ),
    )

    /** The quick-choice date chips, relative to [today]. */
    fun dateOptions(today: LocalDate): List<Pair<String, LocalDate>> = listOf(
        "Today" to today,
        "Tomorrow" to today.plusDays(1),
        "In 3 days" to today.plusDays(3),
        "Next week" to today.plusDays(7),
        "Next Monday" to today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)),
    )
}
