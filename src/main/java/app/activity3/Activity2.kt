/*
 * Holds one activity record and derives its display texts and its overdue/today/planned status
 * from the due date. Both dueLabel and statusFor pick "today" the same way: from the activity's
 * own time zone and the calendar's nowMillis when both are usable, otherwise from the calendar's
 * own date. Alias getters expose the same fields under other names. fromStored rebuilds an
 * instance from the short JSON keys of the stored plan.
 */
package app.activity3

import app.velmelor.DeadlineCalendar
import app.util.DateUtils
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class Activity2(
    @JvmField
    val id: Int,
    val resModel: String,
    val resId: Int,
    val resName: String,
    val activityTypeId: Int,
    val activityTypeName: String,
    val activityCategory: String,
    val icon: String,
    val summary: String,
    noteHtml: String,
    val dueDate: String,   // YYYY-MM-DD (date_deadline)
    val userId: Int,
    val createUid: String,
    val createUserName: String,
    val createdAt: String,
    val writtenAt: String,
    val calendarEventId: Int,
    val requestPartnerId: String,
    val chainingType: String,
    val automated: Boolean,
    val mailTemplateIds: String,
    val canWrite: Boolean,
    val stateCode: Int,
    val attachmentIds: List<*>,
    val serverState: String,
    val timeZone: String,      // zone for "today"; blank means info's own date is used
) {
    /**
     * The constructor's noteHtml is kept unchanged as note.
     */
    val note: String = noteHtml

    /** @return e.g. "Today", "Tomorrow", "2 days overdue", "3 days" */
    fun dueLabel(info: DeadlineCalendar): String {
        // A due date that doesn't parse, including an empty one, gives an empty label instead of
        // an exception, because parseDueDate returns null.
        val due = parseDueDate() ?: return ""
        val zone = timeZone
        val nowms = info.nowMillis
        val effectiveToday: LocalDate
        // The zone-based date is used only when a non-blank zone name and a positive nowMillis are
        // both present; any other case uses info.today.
        if (!zone.isBlank() && nowms > 0) {
            effectiveToday = DateUtils.todayIn(nowms, zone)
        } else {
            effectiveToday = info.today
        }
        // The count runs from today to the due date, so it is negative for past dates; a due date
        // three days before today gives -3.
        val days = ChronoUnit.DAYS.between(effectiveToday, due).toInt()

        // 0, 1 and -1 are checked before the sign, so -1 reads "Yesterday" rather than "1 days
        // overdue", -3 reads "3 days overdue" and 4 reads "4 days".
        return when {
            days == 0 -> "Today"
            days == 1 -> "Tomorrow"
            days == -1 -> "Yesterday"
            days < 0 -> "${-days} days overdue"
            else -> "$days days"
        }
    }

    fun parseDueDate(): LocalDate? {
        // LocalDate.parse accepts only ISO yyyy-MM-dd text; runCatching turns any parse failure
        // into null.
        return runCatching { LocalDate.parse(dueDate) }.getOrNull()
    }

    /** E.g. "SO005" (res_name) or "sale.order #5" fallback. */
    fun displayName(): String {
        var out = if (resName.isNotEmpty()) {
            resName
        } else {
            "$resModel #$resId"
        }
        return out
    }

    /** The summary, else the activity type name, else "Activity". */
    fun displaySummary(): String {
        var out = summary
        if (out.isEmpty()) {
            out = if (activityTypeName.isNotEmpty()) {
                activityTypeName
            } else {
                "Activity"
            }
        }
        return out
    }

    /** @return status based on dueDate vs today. */
    fun statusFor(info: DeadlineCalendar): ActivityStatus {
        // An activity without a parseable due date counts as PLANNED, never as overdue.
        val due = parseDueDate() ?: return ActivityStatus.PLANNED
        val zone = timeZone
        val nowms = info.nowMillis
        val effectiveToday: LocalDate
        if (!zone.isBlank() && nowms > 0) {
            effectiveToday = DateUtils.todayIn(nowms, zone)
        } else {
            effectiveToday = info.today
        }

        // The comparison uses dates only, so TODAY here matches the "Today" label of dueLabel for
        // the same calendar.
        return when {
            due.isBefore(effectiveToday) -> ActivityStatus.OVERDUE
            due.equals(effectiveToday) -> ActivityStatus.TODAY
            else -> ActivityStatus.PLANNED
        }
    }

    // The fields under the names the stored plan (PlanCache) uses: the declared names above are
    // shifted, as PlanActivityParser's reads show (mailTemplateIds holds the requesting partner's
    // name, stateCode the attachment count, attachmentIds the mail template ids).
    val typeId: Int get() = activityTypeId
    val typeName: String get() = activityTypeName
    val category: String get() = activityCategory
    val deadline: String get() = dueDate
    val userName: String get() = createUid
    val createdBy: String get() = createUserName
    val writeAt: String get() = writtenAt
    val calendarEventName: String get() = requestPartnerId
    val resPartner: String get() = mailTemplateIds
    val attachmentCount: Int get() = stateCode
    val syncState: String get() = serverState
    val userTz: String get() = timeZone

    // The names the activity screen (app.ui.ActivityPanel) reads.
    fun status(now: DeadlineCalendar): ActivityStatus = statusFor(now)
    /**
     * Delegates to dueLabel, so it uses the same choice of today.
     */
    fun statusLabel(now: DeadlineCalendar): String = dueLabel(now)
    val type: String get() = activityTypeName
    val recordName: String get() = displayName()
    val createdFor: String get() = userName

    /**
     * fromStored passes its values by position, so each key lands in the constructor parameter at
     * that place: "un" fills createUid, "at" fills stateCode and "mt" fills attachmentIds. Missing
     * keys take the org.json opt defaults of 0, empty text or false, and a missing "mt" array
     * becomes an empty list.
     */
    companion object {
        /** Reads an activity back from the stored plan (the keys PlanCache.storePlan writes). */
        fun fromStored(o: JSONObject): Activity2 = Activity2(
            o.optInt("id"), o.optString("rm"), o.optInt("ri"), o.optString("rn"), o.optInt("ti"),
            o.optString("tn"), o.optString("cat"), o.optString("ic"), o.optString("su"), o.optString("no"),
            o.optString("dd"), o.optInt("ui"), o.optString("un"), o.optString("cb"), o.optString("ca"),
            o.optString("wa"), o.optInt("ce"), o.optString("cn"), o.optString("ch"), o.optBoolean("au"),
            o.optString("rp"), o.optBoolean("cw"), o.optInt("at"),
            o.optJSONArray("mt")?.let { a -> List(a.length()) { a.optInt(it) } } ?: emptyList<Int>(),
            o.optString("ss"), o.optString("ut"),
        )

        /**
         * These are server-side activity field names; date_deadline is the field the dueDate
         * comment names.
         */
        val ACTIVITY_FIELDS = listOf(
            "res_model",
            "res_id",
            "res_name",
            "activity_type_id",
            "activity_category",
            "icon",
            "summary",
            "note",
            "date_deadline",
            "user_id",
            "create_uid",
            "create_date",
            "write_date",
            "calendar_event_id",
            "chaining_type",
            "automated",
            "request_partner_id",
            "can_write",
            "attachment_ids",
            "mail_template_ids",
            "state",
        )
    }
}

/** An activity of the stored plan (PlanUtils.parsePlan reads it with [Activity2.fromStored]). */
typealias PlanActivity = Activity2
