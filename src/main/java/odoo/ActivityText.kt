package odoo

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** How an Odoo activity (mail.activity row) reads in a list. */
object ActivityText {

    /**
     * The summary, else the activity type's name, then " - " and when it is due (relative to
     * [today]) when it has a deadline.
     */
    @JvmStatic
    fun title(r: JSONObject, today: LocalDate): String {
        val summary = r.optString("summary").takeUnless { it == "false" }.orEmpty().trim()
        val type = (r.opt("activity_type_id") as? JSONArray)?.optString(1).orEmpty().trim()
        val name = summary.ifEmpty { type }
        val date = runCatching { LocalDate.parse(r.optString("date_deadline")) }.getOrNull()
        return if (date == null) name else name + " - " + due(date, today)
    }

    /** E.g. "Today", "Tomorrow", "Yesterday", "2 days overdue", "3 days". */
    @JvmStatic
    fun due(date: LocalDate, today: LocalDate): String {
        val days = ChronoUnit.DAYS.between(today, date).toInt()
        return when {
            days == 0 -> "Today"
            days == 1 -> "Tomorrow"
            days == -1 -> "Yesterday"
            days < 0 -> "${-days} days overdue"
            else -> "$days days"
        }
    }
}
