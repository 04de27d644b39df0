package app.rules

import app.activity.DateTimes
import app.activity2.ActivityModel
import app.activity2.LeadRow
import app.activity2.RecordKind
import app.capture.model.ApiException
import app.capture.model.OdooClient
import outbox.DraftUtils.jsonArray as jsonArrayOf
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import app.activity2.ActivityRepository as LeadActivityRepository

/** Reads and writes activity data through the given [OdooClient]. */
internal class ActivityRepository(val client: OdooClient) {
    /** The client the undo's own calls (unlink, fields_get) go through. */
    val rpc: OdooClient get() = client

    /** The repository of [session]'s signed-in client (the diagnostics build it so). */
    constructor(session: app.capture.model.SessionManager) : this(session.client())

    /** The record types with activities (getActivityModels), as the diagnostics load them. */
    fun loadTypes(): ArrayList<ActivityModel> = getActivityModels()

    /** Archives the record by writing `active = false` on it. */
    fun deactivateActivities(activityId: Int, model: String) {
        // Odoo's write takes a list of ids plus a values map, so the single id is wrapped in its
        // own array.
        client.callKw(model, "write", jsonArrayOf(jsonArrayOf(activityId), JSONObject().put("active", false)))
    }

    /** The activity models this Odoo has, with both `activity_ids` and the model's user field. */
    fun getActivityModels(): ArrayList<ActivityModel> {
        if (client.uid == 0) client.login()  // log in when there's no session yet
        return RecordKind.models.filterTo(ArrayList()) { type ->
            val info = fetchRecord(type.model)
            // A model is kept only when it has both fields. Models whose field info can't be read
            // are dropped.
            info != null && info.has("activity_ids") && info.has(type.userField)
        }
    }

    /**
     * The model's field info, or null when it can't be read. Connection and authentication
     * errors are rethrown.
     */
    fun fetchRecord(model: String): JSONObject? = try {
        client.getRecordInfo(model)
    } catch (e: ApiException) {
        // These errors are rethrown so the caller sees an offline or logged-out session. Any other
        // error counts as the model being absent.
        if (e.code in listOf("NETWORK", "TIMEOUT", "LOGGED_OUT", "AUTH_EXPIRED", "AUTH_FAILED", "NOT_CONNECTED")) throw e
        null
    }

    /**
     * Reads field values off one record. Fields the model doesn't have are skipped up front
     * (when the field info can be read).
     *
     * Returns the field values without `id`, or null when the record no longer exists.
     */
    fun fetchRecordFields(partnerId: Int, model: String, fields: List<String>): LinkedHashMap<String, Any?>? {
        // Any failure here leaves info null, and then every requested field is sent unfiltered.
        val info = try { client.getRecordInfo(model) } catch (e: ApiException) { null }
        val available = fields.filter { info == null || info.has(it) }
        val records = try {
            client.readRecords(model, listOf(partnerId), available)
        } catch (e: ApiException) {
            val msg = e.message.orEmpty().lowercase()
            // A deleted record is recognised by error code or by message text. The text is
            // lowercased so the match ignores case.
            val gone = e.code == "MISSING_RECORD" || e.code == "NOT_FOUND" ||
                "does not exist" in msg || "has been deleted" in msg || "missingerror" in msg
            if (gone) return null
            throw e
        }
        // An empty result also counts as a missing record.
        val record = records.optJSONObject(0) ?: return null
        val values = LinkedHashMap<String, Any?>()
        for (key in record.keys()) {
            // Arrays become lists, so a many2one value [7, "Acme"] comes back as a two-element
            // list.
            if (key != "id") values[key] = unwrapJson(record.get(key))
        }
        return values
    }

    /**
     * Lists records of the given activity model that have no activities and weren't written to
     * within the last [skipPastDays] days, oldest write first, at most 40. [includeCalls] limits
     * them to the current user; [departmentId] to one team; [stageId] to one lead source (leads only).
     */
    fun getActivities(
        type: ActivityModel,
        nowMs: Long,
        skipPastDays: Int,
        includeCalls: Boolean,
        departmentId: Int,
        stageId: Int,
    ): List<LeadRow> {
        val userField = type.userField
        val nameField = type.nameField
        val partnerField = type.partnerField
        val teamField = type.teamField
        // If crm.lead has no activity_ids field, this branch falls through and returns an empty
        // list.
        if (type.kind == RecordKind.LEAD.kind) {
            val leads = LeadActivityRepository(client)
            if (client.uid == 0) client.login()
            val calendar = DateTimes.calendarFor(Instant.ofEpochMilli(nowMs), leads.zone())
            val info = leads.fetchRecord("crm.lead")
            if (info != null && info.has("activity_ids")) {
                // 86_400L keeps the product a Long. For example, skipPastDays = 3 puts the cutoff
                // 259,200 seconds before nowMs.
                val cutoff = DateTimes.formatInstant(Instant.ofEpochMilli(nowMs).minusSeconds(skipPastDays * 86_400L))
                val domain = LeadActivityRepository.noActivityDomain(client.uid, info, includeCalls)
                domain.put(jsonArrayOf("write_date", "<", cutoff))
                if (departmentId > 0 && info.has("team_id")) {
                    domain.put(jsonArrayOf("team_id", "=", departmentId))
                }
                if (stageId > 0 && info.has("source_id")) {
                    domain.put(jsonArrayOf("source_id", "=", stageId))
                }
                return leads.fetchLeads(domain, 40, "write_date asc", calendar)
            }
        } else {
            if (client.uid == 0) client.login()
            val info = fetchRecord(type.model)
            if (info != null) {
                val cutoff = DateTimes.formatInstant(Instant.ofEpochMilli(nowMs).minusSeconds(skipPastDays * 86_400L))
                val domain = JSONArray()
                // In a domain, activity_ids = false matches records with no activities at all.
                domain.put(jsonArrayOf("activity_ids", "=", false))
                domain.put(jsonArrayOf("write_date", "<", cutoff))
                if (includeCalls) {
                    domain.put(
                        if (type.multiUser) jsonArrayOf(userField, "in", jsonArrayOf(client.uid))
                        else jsonArrayOf(userField, "=", client.uid)
                    )
                }
                when (type.kind) {
                    RecordKind.OPPORTUNITY.kind -> {
                        // Versions whose state selection has "1_done" filter by state, others by is_closed.
                        val states = info.optJSONObject("state")?.optJSONArray("selection")
                        // Each selection entry is a [value, label] pair, so only the first element
                        // is compared.
                        val hasDone = states != null &&
                            (0 until states.length()).any { states.optJSONArray(it)?.optString(0) == "1_done" }
                        if (hasDone) {
                            domain.put(jsonArrayOf("state", "not in", jsonArrayOf("1_done", "1_canceled")))
                        } else if (info.has("is_closed")) {
                            domain.put(jsonArrayOf("is_closed", "=", false))
                        }
                    }
                    RecordKind.CLOSED.kind -> {
                        if (info.has("date_closed")) domain.put(jsonArrayOf("date_closed", "=", false))
                    }
                    RecordKind.PARTNER.kind -> {
                        if (info.has("closed_by_partner")) domain.put(jsonArrayOf("closed_by_partner", "=", false))
                    }
                }
                // The team filter is applied only when the model has a team field and actually
                // defines it.
                if (departmentId > 0 && teamField != null && info.has(teamField)) {
                    domain.put(jsonArrayOf(teamField, "=", departmentId))
                }
                // Only request the fields this model actually has.
                val fields = listOf(nameField, partnerField, "stage_id", "write_date", teamField ?: "")
                    .filter { it.isNotEmpty() && info.has(it) }
                    .toList()
                val rows = client.searchRead(type.model, domain, fields, 40, "write_date asc")
                // These rows are parsed in the device's zone, whereas leads use the zone from
                // leads.zone().
                val calendar = DateTimes.calendarFor(Instant.ofEpochMilli(nowMs), ZoneId.systemDefault())
                return (0 until rows.length()).map { index ->
                    val row = rows.getJSONObject(index)
                    var name = readString(nameField, row)
                    // A record without a name falls back to its id, for example "#42".
                    if (name.isEmpty()) name = "#" + row.getInt("id")
                    // The partner label is left empty when it is the name field itself.
                    val partner = if (partnerField == nameField) {
                        ""
                    } else {
                        // A many2one value is [id, label], so the label is used. Otherwise the
                        // field is read as plain text.
                        row.optJSONArray(partnerField)?.optString(1).orEmpty().ifEmpty { readString(partnerField, row) }
                    }
                    val id = row.getInt("id")
                    val stage = row.optJSONArray("stage_id")?.optString(1).orEmpty()
                    val writeDate = calendar.parseDate(readString("write_date", row))
                    // An unset many2one arrives as false, so optJSONArray gives null and the team
                    // id becomes 0.
                    val teamId = if (teamField != null) row.optJSONArray(teamField)?.optInt(0) ?: 0 else 0
                    val teamName = if (teamField != null) row.optJSONArray(teamField)?.optString(1).orEmpty() else ""
                    LeadRow(id, name, partner, stage, "", writeDate, type.model, teamId, teamName)
                }
            }
        }
        return emptyList()
    }

    companion object {
        /** Reads a field as a trimmed display string; Odoo returns `false` (not null) for empty fields. */
        @JvmStatic
        fun readString(key: String, obj: JSONObject): String {
            val value = obj.opt(key)
            // A boolean false also yields "", because Odoo uses false for empty fields.
            if (value != null && value != JSONObject.NULL && value != false) {
                return value.toString().trim()
            }
            return ""
        }

        /** Converts a JSON value into a plain one: JSON null to null, arrays to lists. */
        @JvmStatic
        fun unwrapJson(value: Any?): Any? = when (value) {
            // JSONObject values are returned as they are; only arrays are converted recursively.
            JSONObject.NULL -> null
            is JSONArray -> (0 until value.length()).map { unwrapJson(value.get(it)) }
            else -> value
        }
    }
}
