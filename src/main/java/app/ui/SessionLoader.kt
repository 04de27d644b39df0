package app.ui

import app.activity.DateTimes
import app.activity3.ActivityRepository
import app.util.OdooRecordLookup
import org.json.JSONArray
import java.time.Instant
import java.time.ZoneId

internal class SessionLoader(
    private val kind: Int,
    private val input: Any?,
    private val owner: ActivityPanel
) {
    suspend fun run(): Any? {
        return when (kind) {
            // Only users whose share flag is false are requested.
            0 -> ActivityPanel.getApi(owner).searchRead("res.users", input as String, JSONArray().put(JSONArray().put("share").put("=").put(false)))
            else -> runCatching {
                val api = ActivityPanel.getApi(owner)
                val repo = ActivityRepository(api)
                val session = repo.getCurrentUser()
                val activity = repo.getActivity(owner.userId)
                activity?.let { a ->
                    if (owner.phone.isBlank() == true) owner.phone = OdooRecordLookup.fetchPartnerPhone(ActivityPanel.getApi(owner), a.resModel, a.resId)
                    val q = OdooRecordLookup.fetchCompany(ActivityPanel.getApi(owner), a.resModel, a.resId)
                    owner.limit = q.first
                    owner.note = q.second
                }
                val instant = Instant.now()
                // Falls back to the device zone when the session has no usable one.
                val zone = DateTimes.parseZone(session.fourth) ?: ZoneId.systemDefault()
                val displayDate = DateTimes.calendarAt(instant, zone)
                // The activity may be null; the date is still computed and returned with it.
                activity to displayDate
            }
        }
    }
}
