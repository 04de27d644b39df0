package app.ui

import app.activity3.ActivityRepository
import app.activity3.ActivityRow
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** The activity screen's ([ActivityPanel]) reads and writes of one mail.activity, on [ActivityRepository]. */
object Activity {
    /** Activity [id], or null when it is closed or gone; [api] already carries company [companyId]. */
    fun read(api: OdooClient, id: Int, @Suppress("UNUSED_PARAMETER") companyId: Int): ActivityRow? =
        ActivityRepository(api).getActivity(id)

    /** The internal users (no portal users) an activity can be given to, by name. */
    fun assignableUsers(api: OdooClient): List<IdNameRecord> {
        val internal = JSONArray().put(JSONArray().put("share").put("=").put(false))
        val kwargs = JSONObject().put("name", "").put("args", internal).put("operator", "ilike").put("limit", 100)
        val found = api.callKw("res.users", "name_search", JSONArray(), kwargs) as? JSONArray ?: JSONArray()
        return (0 until found.length()).mapNotNull { i ->
            val pair = found.optJSONArray(i) ?: return@mapNotNull null
            IdNameRecord(pair.optInt(0), pair.optString(1)).takeIf { it.recordId > 0 }
        }
    }

    fun assign(api: OdooClient, activity: ActivityRow, userId: Int) = ActivityRepository(api).assignUser(activity.id, userId)

    /** Cancel: the activity is deleted, leaving no note. */
    fun cancel(api: OdooClient, activity: ActivityRow) = ActivityRepository(api).deleteActivity(activity.id)

    /** Done with [feedback]; [next] asks Odoo to schedule the next activity too. */
    fun markDone(api: OdooClient, activity: ActivityRow, feedback: String, next: Boolean): Any =
        if (next) ActivityRepository(api).feedbackAndScheduleNext(activity.id, feedback)
        else ActivityRepository(api).actionFeedback(activity.id, feedback)

    fun reschedule(api: OdooClient, activity: ActivityRow, date: LocalDate) = ActivityRepository(api).setDeadline(activity.id, date)
}
