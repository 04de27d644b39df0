@file:JvmName("ActivityUtils")

package app.velmelor

import app.activity.DateTimes
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.capture.model.OdooErrors
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import app.runtime.ComponentFactory

/**
 * Connection and session failures: queryJson and recordError rethrow these instead of handling
 * them per source.
 */
val ERROR_CODES = setOf("NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED",
    "AUTH_EXPIRED", "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB")

/** Trims [s] and cuts it to at most [max] characters, ending in an ellipsis when cut. */
fun truncate(max: Int, s: String?): String {
    val v = (s ?: "").trim()
    // Cut text is exactly max long, e.g. max 5 on "abcdefg" gives "abcd…". A max below 1 throws
    // here, because take rejects a negative count.
    if (v.length > max) return v.take(max - 1) + "\u2026"
    return v
}

/**
 * Search domains for the user's items due within three days: a plain one, one for activities
 * fitted to the fields in [model], and one for leads and opportunities without activities
 * fitted to [unassignedModel]; the last two are null when those fields are missing.
 */
fun buildDomain(
    userId: Int,
    calendar: DeadlineCalendar,
    model: JSONObject?,
    unassignedModel: JSONObject?
): ComponentFactory {
    // Inclusive bound three days after today, as a date string.
    val window = DraftUtils.jsonArray("date_deadline", "<=",
        calendar.today.plusDays(3L).toString())
    val domain = DraftUtils.jsonArray(DraftUtils.jsonArray("user_id", "=", userId), window)
    // Built only when field info is absent or has a user field.
    val unassignedDomain = if (model == null || model.has("user_ids") || model.has("user_id")) {
        val field = model?.optJSONObject("date_deadline")?.optString("type")
        // Date fields compare with a date string. Datetime fields use the last second of the third
        // day in the local zone: start of the fourth day minus 1 s, as an instant.
        val queryUpperBound = if (field == "date") {
            calendar.today.plusDays(3L).toString()
        } else {
            DateTimes.formatInstant(
                calendar.today.plusDays(3L).plusDays(1)
                    .atStartOfDay(calendar.zone).toInstant()
                    .minusSeconds(1)
            )
        }
        JSONArray().apply {
            // The multi-user user_ids field is preferred; user_id is the fallback.
            put(if (model == null || model.has("user_ids")) {
                DraftUtils.jsonArray("user_ids", "in", DraftUtils.jsonArray(userId))
            } else {
                DraftUtils.jsonArray("user_id", "=", userId)
            })
            // Unset deadlines arrive as false and are excluded.
            put(DraftUtils.jsonArray("date_deadline", "!=", false))
            put(DraftUtils.jsonArray("date_deadline", "<=", queryUpperBound))
            val states = model?.optJSONObject("state")?.optJSONArray("selection")
            // Selection entries are [key, label] pairs; only the key is checked.
            val hasDone = (0 until (states?.length() ?: 0)).any {
                states!!.optJSONArray(it)?.optString(0) == "1_done"
            }
            // Without field info a state field is assumed; failing both state and is_closed,
            // closed items are not filtered.
            if (model == null || hasDone) {
                put(DraftUtils.jsonArray("state", "not in", DraftUtils.jsonArray("1_done", "1_canceled")))
            } else if (model.has("is_closed")) {
                put(DraftUtils.jsonArray("is_closed", "=", false))
            }
        }
    } else null
    val unscheduledDomain = if (unassignedModel == null || unassignedModel.has("activity_ids")) {
        JSONArray().apply {
            put(DraftUtils.jsonArray("user_id", "=", userId))
            put(DraftUtils.jsonArray("activity_ids", "=", false))
            // Records at probability 0 or 100 are left out.
            put(DraftUtils.jsonArray("probability", "not in", DraftUtils.jsonArray(0, 100)))
            if (unassignedModel == null || unassignedModel.has("type")) {
                put(DraftUtils.jsonArray("type", "in", DraftUtils.jsonArray("lead", "opportunity")))
            }
        }
    } else null
    // Kind 2 only holds the three domains (primary, secondary, tertiary); nothing calls get() on it.
    return ComponentFactory(domain, unassignedDomain, unscheduledDomain, 2)
}

/** Sets each item's count to the one [counts] holds for its model and record id. */
fun applyCounts(counts: HashMap<String, Map<Int, Int>>, list: ArrayList<ActivityItem>) {
    for (i in list.indices) {
        // Items with no count for their model or id keep their current count.
        val resourceCounts = counts[list[i].model] ?: continue
        val n = resourceCounts[list[i].recordId] ?: continue
        val item = list[i]
        // ActivityItem is immutable, so the slot is replaced, and only when the count changed.
        if (n != item.count) list[i] = ActivityItem(item.kind, item.bucket, item.model, item.recordId,
            item.title, item.subtitle, item.dueDate, n, item.note)
    }
}

/** Field definitions of [model]; null when they could not be read for a non-fatal reason. */
fun queryJson(model: String, client: OdooClient): JSONObject? = try {
    client.fieldsGet(model)
} catch (e: ApiException) {
    val scope = e.code
    if (scope in ERROR_CODES) throw e
    val failure = when (scope) {
        "ACCESS" -> FetchFailure.DENIED
        "UNSUPPORTED_MODULE" -> FetchFailure.MISSING
        else -> FetchFailure.ERROR
    }
    // ACCESS and UNSUPPORTED_MODULE are rethrown too; only other codes give null.
    if (failure != FetchFailure.ERROR) throw e
    null
}

/**
 * Fail-soft per-source fetch: a source-specific failure adds a message to errors[list],
 * while network/auth failures are global and rethrown.
 */
fun recordError(errors: Array<ArrayList<String>>, list: Int, noun: String, model: String, fetch: () -> Any?) {
    try {
        fetch()
    } catch (e: ApiException) {
        val scope = e.code
        if (scope in ERROR_CODES) throw e
        val failure = when (scope) {
            "ACCESS" -> FetchFailure.DENIED
            "UNSUPPORTED_MODULE" -> FetchFailure.MISSING
            else -> FetchFailure.ERROR
        }
        // The list index must lie within errors.
        errors[list].add(when (failure) {
            FetchFailure.DENIED -> "$noun: no access"
            FetchFailure.MISSING -> "$noun: $model is not available in this Odoo"
            FetchFailure.ERROR -> "$noun: could not be read (${truncate(80, OdooErrors.userMessage(e.message, scope))})"
        })
    }
}

/** The display name of a many2one value ([id, name]); "" when absent. */
fun optSecondString(field: String, obj: JSONObject): String =
    obj.optJSONArray(field)?.optString(1) ?: ""

/** The field as a string; "" when it is absent, null or false. */
fun optStringOrEmpty(field: String, obj: JSONObject): String {
    val v = obj.opt(field)
    // Odoo sends false for unset fields, so it reads as empty like null.
    return if (v == null || v == JSONObject.NULL || v == false) "" else v.toString()
}
