/*
 * Performs the activity panel's suspending loads, chosen by the kind code. Kind 0 searches users
 * by name. Any other kind loads the current user and owner.userId's activity, fills the phone and
 * company from the activity's record, and pairs the activity with the current calendar date. That
 * pair is wrapped in a Result, so failures come back as values instead of being thrown.
 */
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
            // The domain [["share","=",false]] keeps only users whose share field is false.
            0 -> owner.api().searchRead("res.users", input as String, JSONArray().put(JSONArray().put("share").put("=").put(false)))
            else -> runCatching {
                val api = owner.api()
                val repo = ActivityRepository(api)
                val session = repo.getCurrentUser()
                val activity = repo.getActivity(owner.userId)
                // With no activity, phone and company are left as they were and the pair holds
                // null.
                activity?.let { a ->
                    if (owner.phone.isBlank() == true) owner.phone = OdooRecordLookup.fetchPartnerPhone(owner.api(), a.resModel, a.resId)
                    val q = OdooRecordLookup.fetchCompany(owner.api(), a.resModel, a.resId)
                    // The pair's first value is the company id and its second the company name.
                    owner.recordCompanyId = q.first
                    owner.companyName = q.second
                }
                val instant = Instant.now()
                // Falls back to the device zone when the session has no usable one.
                val zone = DateTimes.parseZone(session.tz) ?: ZoneId.systemDefault()
                val displayDate = DateTimes.calendarAt(instant, zone)
                activity to displayDate
            }
        }
    }
}

/** Odoo's name_search of [model] for [name] within [domain]: the matching (id, name) records, at most 20. */
internal fun app.capture.model.OdooClient.searchRead(model: String, name: String, domain: JSONArray): List<app.capture.model.IdNameRecord> {
    val kwargs = org.json.JSONObject().put("name", name).put("args", domain).put("operator", "ilike").put("limit", 20)
    // A reply that is not an array yields an empty list.
    val found = callKw(model, "name_search", JSONArray(), kwargs) as? JSONArray ?: JSONArray()
    return (0 until found.length()).mapNotNull { i ->
        val pair = found.optJSONArray(i) ?: return@mapNotNull null
        // Entries that are not arrays, or whose id is 0 or less, are dropped: [[5,"Ann"],[0,""]]
        // gives one record.
        app.capture.model.IdNameRecord(pair.optInt(0), pair.optString(1)).takeIf { it.recordId > 0 }
    }
}
