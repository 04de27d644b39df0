/*
 * Talks to an Odoo server through one OdooClient, mostly with thin wrappers around search_read,
 * name_search and call_kw, several of which turn any error into an empty list. The team overview
 * is the main path: it finds the user's sales team members, then their due activities and their
 * open leads without activities, and folds these into sorted per-member rows in a Snapshot. The
 * web action loader needs the web login and a session info fetch before it posts, and it adds
 * company context when more than one company is allowed.
 */
package app.calls

import app.activity.DateTimes
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.company.CompanySupport
import app.menu.NamedValues
import app.velmelor.Snapshot
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import outbox.DraftUtils
import java.time.Instant
import java.time.ZoneId

/** Reads and calls against the Odoo server: the team overview, users, activity types, stages and
 *  web actions. */
class SalesTeamService(val client: OdooClient) {
    /** The finder's call form (RecordFinder); name_search leaves archived records out, so [includeArchived] is false at every caller. */
    constructor(client: OdooClient, includeArchived: Boolean) : this(client)

    /** [nameSearch] under the name the finder's callers use. */
    fun find(limit: Int, model: String, name: String, exact: Boolean): List<Pair<Int, String>> = nameSearch(limit, model, name, exact)


    /**
     * Builds the overview from three queries in order (team members, due activities, silent leads)
     * and returns early with a message when there is nobody else to show.
     */
    fun loadTeamOverview(): Snapshot {
        val nowMs = System.currentTimeMillis()
        // A userId of 0 means no login yet; authenticating first makes me a real id for the
        // domains below.
        if (client.userId == 0) client.authenticate()
        val me = client.userId

        // My people: the sales teams I lead or belong to -- their leaders and members, plus me.
        val memberNames: Map<Int, String> = run {
            val teams = try {
                // The leading "|" joins the next two conditions with OR, so teams the user leads
                // and teams the user belongs to both match, up to 20 teams.
                client.searchRead(
                    "crm.team",
                    JSONArray().put("|")
                        .put(DraftUtils.jsonArray("user_id", "=", me))
                        .put(DraftUtils.jsonArray("member_ids", "in", DraftUtils.jsonArray(me))),
                    listOf("user_id", "member_ids"), 20)
            } catch (e: ApiException) {
                // Connection and auth errors propagate; any other API error counts as no teams.
                if (e.code in setOf("NETWORK", "TIMEOUT", "LOGGED_OUT", "AUTH_EXPIRED",
                        "AUTH_FAILED", "NOT_CONNECTED")) throw e
                // An empty map makes the early return below report that there are no sales teams.
                return@run emptyMap()
            }
            // Starts with me, so the user is always counted, and the set collapses leaders who are
            // also members.
            val userIds = linkedSetOf(me)
            for (i in 0 until teams.length()) {
                val t = teams.getJSONObject(i)
                // Many2one fields come as [id, name]; an unset leader is not an array, so nothing
                // is added.
                t.optJSONArray("user_id")?.optInt(0)?.takeIf { it > 0 }?.let { userIds.add(it) }
                t.optJSONArray("member_ids")?.let { arr ->
                    for (j in 0 until arr.length()) arr.optInt(j).takeIf { it > 0 }?.let(userIds::add)
                }
            }
            client.read(
                "res.users",
                userIds.toList(),
                listOf("name"),
            ).let { arr ->
                buildMap<Int, String> {
                    for (i in 0 until arr.length()) {
                        val r = arr.getJSONObject(i)
                        put(r.optInt("id"), r.optString("name"))
                    }
                }
            }
        }
        // Zero names means no teams were found; exactly one means only the user.
        if (memberNames.size <= 1) return Snapshot(
            emptyList(),
            if (memberNames.isEmpty()) "This Odoo has no sales teams."
            else "You are the only person in your sales team.",
            nowMs)

        // Today is taken in the user's Odoo timezone from the context, falling back to the device
        // zone when it is missing or unparsable.
        val today = DateTimes.toDateValue(
            Instant.ofEpochMilli(nowMs),
            DateTimes.parseZone(client.context()["tz"]?.toString())
                ?: ZoneId.systemDefault()).today
        val ids = JSONArray().also { a -> memberNames.keys.forEach(a::put) }

        // Only activities due today or earlier, capped at 500 and sorted earliest first, so any
        // cut drops the latest ones.
        val activities = client.searchRead(
            "mail.activity",
            JSONArray().put(DraftUtils.jsonArray("user_id", "in", ids))
                .put(DraftUtils.jsonArray("date_deadline", "<=", today.toString())),
            listOf("user_id", "date_deadline"), 500,
            "date_deadline asc")
        val due = ArrayList<Pair<Int, String>>() // userId to deadline
        for (i in 0 until activities.length()) {
            val r = activities.getJSONObject(i)
            val userId = r.optJSONArray("user_id")?.optInt(0) ?: continue
            due.add(Pair(userId, r.optString("date_deadline")))
        }

        // Open leads without any activity, counted per member; a failure leaves the counts empty.
        val silent = HashMap<Int, Int>()
        // Any failure here, network errors included, is swallowed and leaves every silent count at
        // zero.
        runCatching {
            val grouped = client.searchRead(
                "crm.lead",
                JSONArray().put(DraftUtils.jsonArray("user_id", "in", ids))
                    .put(DraftUtils.jsonArray("activity_ids", "=", false))
                    .put(DraftUtils.jsonArray("probability", "<", 100)),
                listOf("user_id"), 500)
            for (i in 0 until grouped.length()) {
                grouped.getJSONObject(i).optJSONArray("user_id")?.optInt(0)?.let { u ->
                    silent[u] = (silent[u] ?: 0) + 1
                }
            }
        }

        // One more pass over the activities already in hand: overdue and due-today counts per member.
        val todayKey = today.toString()
        val meId = client.userId
        val rotten = HashMap<Int, Int>()
        val planned = HashMap<Int, Int>()
        for (d in due) {
            val dl = d.second
            // Deadlines are yyyy-MM-dd strings, so string order is calendar order; the query
            // already excluded later dates, so each activity is either overdue or due today.
            if (dl < todayKey) rotten[d.first] = (rotten[d.first] ?: 0) + 1
            else if (dl == todayKey) planned[d.first] = (planned[d.first] ?: 0) + 1
        }

        val rows = memberNames.map { (userId, name) ->
            NamedValues(
                rotten[userId] ?: 0,
                planned[userId] ?: 0,
                silent[userId] ?: 0,
                name, userId)
        }.sortedWith(compareBy<NamedValues> { it.rotten }.thenByDescending { it.silent }.thenBy { it.name })
        var note = ""
        val seen = (due.map { it.first } + silent.keys).toSet()
        // When every member with any activity or silent lead is the user, the server likely hides
        // other people's records, and the note says so.
        if (memberNames.size > 1 && seen.isNotEmpty() && seen.all { u -> u == meId }) {
            note = "Odoo shows you only your own records."
        }
        return Snapshot(rows, note, nowMs)
    }

    /** Plain search_read on [model]. */
    fun searchRead(model: String, domain: JSONArray, fields: List<String>, limit: Int,
        order: String? = null): JSONArray =
        client.searchRead(model, domain, fields, limit, order, null)

    /**
     * Returns up to 40 users ordered by name; any error, including a missing id, gives an empty
     * list.
     */
    fun loadUsers(domain: JSONArray): List<IdNameRecord> {
        return try {
            val r = client.searchRead(
                "res.users", domain,
                listOf("name"),
                40, "name")
            (0 until r.length()).map {
                val o = r.getJSONObject(it); IdNameRecord(o.getInt("id"), o.optString("name"))
            }
        } catch (e: Throwable) { emptyList() }
    }

    fun loadActivityTypes(): List<ActivityTypeOpt> {
        return try {
            // Retried without the ordering when the server rejects it.
            val r = try {
                client.searchRead("mail.activity.type", JSONArray(),
                    listOf("name", "category"),
                    40, "sequence, id")
            } catch (e: ApiException) {
                client.searchRead("mail.activity.type", JSONArray(),
                    listOf("name", "category"),
                    40)
            }
            (0 until r.length()).map { i ->
                val o = r.getJSONObject(i)
                val t = IdNameRecord(o.getInt("id"), o.optString("name"))
                // An unset category reads as the string "false" and is mapped to "default".
                val cat = o.optString("category").takeUnless { it == "false" } ?: "default"
                ActivityTypeOpt(cat, t)
            }
        } catch (e: Throwable) { emptyList() }
    }

    /**
     * A null kwargs is sent as an empty object.
     */
    fun callModelMethod(model: String, method: String, args: JSONArray, kwargs: JSONObject?): Any? =
        client.callKw(model, method, args, kwargs ?: JSONObject())

    /** Whether the current user holds [operation] access on [model]; true when the server's answer is
     *  not a boolean. */
    fun checkAccessRights(model: String, operation: String?): Boolean {
        val ok = client.callKw(model, "check_access_rights",
            DraftUtils.jsonArray(operation),
            DraftUtils.jsonObject("raise_exception" to false))
        return ok as? Boolean ?: true
    }

    /**
     * Returns up to [limit] (id, name) pairs; exact uses the case-insensitive =ilike match,
     * otherwise ilike matches substrings.
     */
    fun nameSearch(limit: Int, model: String, name: String, exact: Boolean): List<Pair<Int, String>> {
        val r = client.callKw(model, "name_search", JSONArray(), DraftUtils.jsonObject(
            "name" to name, "args" to JSONArray(),
            "operator" to (if (exact) "=ilike" else "ilike"),
            "limit" to limit))
        // A reply that is not an array gives an empty list, and entries that are not pairs or have
        // no positive id are dropped.
        val arr = (r as? JSONArray) ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            val p = arr.optJSONArray(it) ?: return@mapNotNull null
            Pair(p.optInt(0), p.optString(1))
        }.filter { it.first > 0 }
    }

    /** Loads an action through the web client route. Needs the web login; with more than one allowed
     *  company the company context is added to the request. */
    @Throws(JSONException::class, ApiException::class)
    fun loadWebAction(params: JSONObject): Any? {
        // Sessions opened with an API key have no web login, so the call fails here before any
        // request.
        if (client.webLogin == null) {
            throw ApiException("FEATURE_LOCKED", "This needs the web login (not an API key).")
        }
        val route = "/web/action/load"
        // The route must stay under /web/ with no ".." segments; otherwise
        // IllegalArgumentException is thrown before any request.
        if (!route.startsWith("/web/") || route.contains("..")) {
            throw IllegalArgumentException("not a web client route")
        }
        if (client.sessionInfo == null) {
            // Session info is fetched only when none is held yet.
            client.fetchSessionInfo(false)
        }
        // Copied through its JSON text, so changes to the body never reach the caller's params.
        val body = JSONObject(params.toString())
        // The caller's additional_context is passed along and merged with the current and allowed
        // company ids.
        if (client.allowedCompanyIds.size > 1) {
            body.put("additional_context",
                CompanySupport.withCompanyContext(JSONObject(), body.optJSONObject("additional_context"),
                    client.companyId, client.companyNames, client.allowedCompanyIds))
        }
        return client.postJson(route, body, false, true, true, true)
    }

    /**
     * Up to 30 stages, retried without the ordering on an API error; any other failure, such as a
     * record without an id, gives an empty list.
     */
    fun loadStages(): List<IdNameRecord> = try {
        val r = try { client.searchRead("crm.stage", JSONArray(), listOf("name"), 30,
            "sequence, id") }
        catch (e: ApiException) { client.searchRead("crm.stage", JSONArray(), listOf("name"),
            30) }
        (0 until r.length()).map { val o = r.getJSONObject(it)
            IdNameRecord(o.getInt("id"), o.optString("name")) }
    } catch (e: Throwable) { emptyList() }

    /** A model's label in search results ("Contact", "Lead/Opportunity", ...; the model name when unknown). */
    fun labelFor(model: String): String = app.menu.ModelSearch._getModelLabel(model)

    /** The signed-in client ([client]; its uid is the user). */
    val session: OdooClient get() = client
}
