package app.activity2

import app.activity.DateTimes
import app.calls.CallLogSource
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.velmelor.DeadlineCalendar
import org.json.JSONArray
import org.json.JSONObject
import java.time.ZoneId
import android.provider.CallLog
import app.calls.PhoneNumbers
import java.time.Instant
import java.time.LocalDate
import overlay.ActivityTask

internal class ActivityRepository(val client: OdooClient, private val context: CallLogSource? = null) {
    private val cache: (String) -> JSONObject? = { model -> client.fieldsGet(model) }
    private var zone: ZoneId? = null

    fun fetchLeads(domain: JSONArray, limit: Int, order: String, calendar: DeadlineCalendar): List<LeadRow> {
        val cols = fetchRecord("crm.lead")
        // Only fields the server reports are requested; with no field list, all of them are asked
        // for.
        val rows = client.searchRead("crm.lead", domain, listOf("name", "partner_name", "contact_name", "stage_id", "phone", "mobile", "write_date", "team_id", "source_id").filter { cols == null || cols.has(it) }, limit, order)
        return (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            LeadRow(
                row.getInt("id"),
                optTrimmedString("name", row).ifEmpty { "#${row.getInt("id")}" },
                optTrimmedString("partner_name", row).ifEmpty { optTrimmedString("contact_name", row) },
                optSecondString("stage_id", row),
                optTrimmedString("phone", row).ifEmpty { optTrimmedString("mobile", row) },
                calendar.parseDate(optTrimmedString("write_date", row)),
                teamId = row.optJSONArray("team_id")?.optInt(0) ?: 0,
                team = optSecondString("team_id", row),
                sourceId = row.optJSONArray("source_id")?.optInt(0) ?: 0,
                source = optSecondString("source_id", row),
            )
        }
    }

    fun fetchRecord(name: String): JSONObject? = try {
        client.fieldsGet(name)
    } catch (e: ApiException) {
        // Connection and session errors propagate; any other failure means the field list is
        // unknown (null).
        if (e.code in skippableErrors) throw e else null
    }

    fun zone(): ZoneId {
        zone?.let { return it }
        // The tz is read once and kept in zone; connection and session errors propagate, other
        // failures fall back to the device zone.
        val timezone = runCatching {
            client.read("res.users", listOf(client.uid), listOf("tz")).optJSONObject(0)?.optString("tz")
        }.getOrElse { error ->
            if (error is ApiException && error.code in skippableErrors) throw error
            null
        }
        return (DateTimes.parseZone(timezone) ?: ZoneId.systemDefault()).also { zone = it }
    }

    /** The call log the Today list reads missed calls from (null: missed calls are skipped). */
    val calls: CallLogSource? get() = context

    /** The model's field info under the Today builder's name (see [fetchRecord]). */
    fun fieldsOf(model: String): JSONObject? = fetchRecord(model)

    /** The user's activities due today or earlier (at most 100), with the linked records' phones. */
    @Suppress("UNCHECKED_CAST")
    fun myActivities(uid: Int, today: LocalDate, calendar: DeadlineCalendar): List<ActRow> =
        ActivityTask(this, uid, today, calendar)() as List<ActRow>

    /** Whether this Odoo has leads (crm.lead); a server without CRM fails the call. */
    fun leadsInstalled(): Boolean = client.fieldsGet("crm.lead").length() > 0

    /** The user's open leads with no planned activity, changed since [since] (newest first, at most 40). */
    fun leadsWithoutActivity(uid: Int, fields: JSONObject?, calendar: DeadlineCalendar, since: String): List<LeadRow> =
        fetchLeads(noActivityDomain(uid, fields, true).put(JSONArray().put("write_date").put(">=").put(since)), 40, "write_date desc", calendar)

    /** The user's open leads with no planned activity and no change since [since] (oldest first, at most 40). */
    fun quietLeads(uid: Int, fields: JSONObject?, calendar: DeadlineCalendar, since: String): List<LeadRow> =
        fetchLeads(noActivityDomain(uid, fields, true).put(JSONArray().put("write_date").put("<").put(since)), 40, "write_date asc", calendar)

    /**
     * Missed calls of the last 24 hours before [now] (newest first, at most 50 log rows) whose
     * number is a lead's phone or mobile, each with that lead.
     */
    fun missedCalls(now: Long): List<MissedRow> {
        val log = context ?: return emptyList()
        val calendar = DateTimes.calendarFor(Instant.ofEpochMilli(now), zone())
        val cols = fetchRecord("crm.lead")
        val phoneFields = listOf("phone", "mobile").filter { cols == null || cols.has(it) }
        if (phoneFields.isEmpty()) return emptyList()
        return log.getRecentCalls(now - 86_400_000L, 50)
            .filter { it.type == CallLog.Calls.MISSED_TYPE && it.hasNumber() }
            .mapNotNull { row ->
                val key = PhoneNumbers.parseNumber(row.number) ?: return@mapNotNull null
                val domain = JSONArray()
                repeat(phoneFields.size - 1) { domain.put("|") }
                for (field in phoneFields) domain.put(JSONArray().put(field).put("=ilike").put(PhoneNumbers.toSearchPattern(key)))
                // The wildcard search is checked again against the number itself.
                val lead = fetchLeads(domain, 5, "write_date desc", calendar)
                    .firstOrNull { PhoneNumbers.matchesNumber(key, it.phone) } ?: return@mapNotNull null
                MissedRow(row.number, row.dateMs, lead)
            }
    }

    companion object {
        // Errors that abort the whole load instead of being reported for a single section.
        val skippableErrors = setOf(
            "NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED",
            "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB",
        )

        /**
         * Connection and session errors are rethrown; any other ApiException adds a labelled entry
         * to skipped and yields null.
         */
        fun <T> fetchOrSkip(label: String, skipped: ArrayList<String>, block: () -> T): T? {
            try {
                return block()
            } catch (exception: ApiException) {
                if (exception.code in skippableErrors) throw exception
                skipped.add("$label: ${when (exception.code) {
                    "ACCESS" -> "no access"
                    "UNSUPPORTED_MODULE" -> "not available in this Odoo"
                    else -> "could not be read"
                }}")
                return null
            }
        }

        /** [fetchOrSkip] for a list of notes of any kind (the Today builder's warnings). */
        fun <T> soft(label: String, skipped: MutableList<String>, block: () -> T): T? {
            val notes = ArrayList<String>()
            return try {
                fetchOrSkip(label, notes, block)
            } finally {
                skipped += notes
            }
        }

        // Open leads without any planned activity, optionally limited to one salesperson.
        fun noActivityDomain(userId: Int, fields: JSONObject?, onlyOwner: Boolean): JSONArray {
            val domain = JSONArray()
            domain.put(JSONArray().put("activity_ids").put("=").put(false))
            // Leads at probability 0 or 100 are closed, not open.
            domain.put(JSONArray().put("probability").put("not in").put(JSONArray().put(0).put(100)))
            if (onlyOwner) domain.put(JSONArray().put("user_id").put("=").put(userId))
            // The type filter is added only when the model has that field, or when its fields are
            // unknown.
            if (fields == null || fields.has("type")) domain.put(JSONArray().put("type").put("in").put(JSONArray().put("lead").put("opportunity")))
            return domain
        }
    }
}
