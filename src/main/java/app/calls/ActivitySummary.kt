package app.calls

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Text for an activity row: summary (or activity type) + due date like "d MMM". */
object ActivitySummary {
    val shortDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

    fun summarize(activity: JSONObject, today: LocalDate): String {
        val summary = activity.optString("summary").takeIf {
            // A JSON false reads back as "false" here, so it counts as no summary.
            activity.has("summary") && !activity.isNull("summary") && it != "false"
        }?.trim().orEmpty()
        // The type name is the array's second element.
        val typeName = (activity.opt("activity_type_id") as? JSONArray)
            ?.optString(1).orEmpty()
        val base = summary.ifEmpty { typeName }.ifEmpty { "Activity" }
        // A missing or unparseable deadline yields the base text alone.
        val due = runCatching { LocalDate.parse(activity.optString("date_deadline")) }
            .getOrNull() ?: return base
        return base + " - " + formatDueDate(due, today)
    }

    /**
     * E.g. today 5 Mar, a due date of 3 Mar gives "overdue 3 Mar".
     */
    fun formatDueDate(date: LocalDate, today: LocalDate): String = when {
        date == today -> "today"
        date == today.plusDays(1) -> "tomorrow"
        date.isBefore(today) -> "overdue " + date.format(shortDateFormat)
        else -> date.format(shortDateFormat)
    }

    /** The records an activity may be about (the activity form's record picker): any kind. */
    @JvmField val ACTIVITY = app.capture.model.RecordCategory.ANY
}
