/*
 * Builds dashboard cards. Each card either counts and groups Odoo records tied to the user, or
 * reads the call log and capture history on this phone. It returns a CardData with a headline,
 * per-bucket values and ListFilter links that reopen the same records as a list. summariesFor
 * hands the requested card ids to TaskRunner, and several cards then run their read_group, count
 * and currency queries side by side, reading the results back by list position. Every Odoo card
 * first asks fetchModel for the field map of its record kind, which is cached per kind under a
 * lock shared by those concurrent tasks. Domains are JSON arrays of leaves joined by
 * concatenation, and the cut-off times come from clock.
 */
package app.filter

import app.calls.CallLogSource
import app.calls.CallOverlayManager
import app.calls.SimSupport
import app.capture.model.ApiException
import app.capture.model.TaskRunner
import app.odoo.sync.JsonFieldMap
import app.odoo.sync.OdooCaptureFields
import app.odoo.sync.OdooRecordGateway
import app.odoo.sync.RecordKind
import app.util.AppContextHolder
import app.util.DomainFilters
import app.util.JsonArrayUtil
import outbox.DraftUtils
import outbox.HistoryStore

import android.content.pm.PackageManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Takes the Odoo gateway used by every query and the numeric user id placed in the ownership
 * leaves. The only mutable state is modelCache, so one instance can serve repeated summariesFor
 * calls and reuse the field maps it has already looked up.
 */
class OdooSummaryBuilder(
        val client: OdooRecordGateway,
        val userId: Int,
        /** Null switches off the cards that read this phone: calls and captures. */
        val localSource: (() -> Long)?
) {

    /**
     * Source of now in milliseconds. today(), the asOf stamp on each card and the 7-day, 3-day and
     * 4-hour cut-offs all derive from it.
     */
    val clock: () -> Long = { System.currentTimeMillis() }

    /** Decides which calendar day counts as today. */
    val zone: ZoneId = ZoneId.systemDefault()

    /**
     * Passed to each TaskRunner.invokeAll here, both when fanning out cards and when a single card
     * runs its own queries.
     */
    val runConcurrently = true

    /**
     * Formats an Instant as a date-time string in UTC, the zone Odoo stores datetime fields in.
     * For example, 14:30 local time in a UTC+2 zone is written as 12:30:00.
     */
    val utcFormat: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    /**
     * Field map per record kind; a null value means the model is absent or not readable. Only
     * fetchModel reads or writes it, inside a synchronized block, because cards call it from
     * concurrent tasks.
     */
    val modelCache = HashMap<RecordKind, JsonFieldMap?>()

    /** Looks up the model's fields once per kind; a missing model is cached as null too. */
    fun fetchModel(kind: RecordKind): JsonFieldMap? {
        // The lock covers the whole lookup, server call included. When two cards ask for the same
        // kind at once, the second waits and then finds the entry in the cache instead of making
        // its own round trip.
        synchronized(modelCache) {
            // Uses containsKey rather than a null check, so a cached null (model missing) is
            // returned without asking the server again.
            if (modelCache.containsKey(kind)) return modelCache[kind]
            // Holds the most recent failure that is neither a missing module nor denied access;
            // each run of the lambda below may overwrite it.
            var failed: Throwable? = null
            // The lambda turns fieldsGet into a set of field names, or null when the call fails.
            // UNSUPPORTED_MODULE and ACCESS_DENIED count as an absent model and are not recorded,
            // while any other error is kept in failed. selectRecord also receives the session's
            // server info and yields the field map or null.
            val fields = OdooCaptureFields.selectRecord(kind, client.session.serverInfo) { model -> runCatching { client.fieldsGet(model).keys().asSequence().toSet() }.onFailure { if ((it as? ApiException)?.normalizedCode() !in setOf("UNSUPPORTED_MODULE", "ACCESS_DENIED")) failed = it }.getOrNull() }
            // Any other failure is thrown, not cached, so the card reports an error rather than a missing app.
            if (fields == null) failed?.let { throw it }
            // Reached only when a map was found or no recorded error occurred. A thrown error
            // therefore leaves the kind uncached, and the next call asks the server again.
            modelCache[kind] = fields
            return fields
        }
    }

    /**
     * The current date in zone rather than in UTC. For example, 23:30 UTC is already the next date
     * in a UTC+2 zone.
     */
    fun today(): LocalDate {
        return Instant.ofEpochMilli(clock()).atZone(zone).toLocalDate()
    }

    /**
     * Wraps each requested id in a task that calls that card's summary method, and hands all the
     * tasks to TaskRunner in one call. The result is typed Any? because it is whatever invokeAll
     * returns for these tasks.
     */
    fun summariesFor(ids: List<CardId>): List<Any?> {
        return TaskRunner.invokeAll(
                ids.map { id ->
                    {
                        when (id) {
                            CardId.MY_LEADS -> myLeadsSummary()
                            CardId.ACTIVITIES -> activitiesSummary()
                            CardId.HOT_LEADS -> hotLeadsSummary()
                            CardId.TASKS -> tasksSummary()
                            CardId.QUOTES -> quotationsSummary()
                            CardId.TICKETS -> ticketsSummary()
                            CardId.JOBS -> applicantsSummary()
                            CardId.CALLS_TODAY -> callsSummary()
                            CardId.CAPTURES_WEEK -> capturesSummary()
                        }
                    }
                },
                runConcurrently
        )
    }

    /** Open leads of the user, grouped by stage. */
    @Throws(JSONException::class)
    fun myLeadsSummary(): CardData {
        val id = CardId.MY_LEADS
        // A null map means the lead model is missing or not readable, and the card says so instead
        // of failing.
        val m = fetchModel(RecordKind.LEAD) ?: return notInstalled(id, "CRM")
        // Grouping is by stage, so without a stage field there is nothing to show.
        val s = m.getKey("stage") ?: return unavailable(id, "This Odoo has no stages on leads.")
        // A leaf is added only for a field the server has. With no user field the ownership filter
        // drops, and with no probability field the open filter drops, so the cohort widens rather
        // than the card failing.
        val own = m.getKey("user")?.let { DraftUtils.jsonArray(DraftUtils.jsonArray(it, "=", userId)) }
        // Probability strictly below 100 is the open test; a lead at 100 is excluded.
        val open = m.getKey("prob")?.let { DraftUtils.jsonArray(DraftUtils.jsonArray(it, "<", 100)) }
        // If both parts are null the result is an empty domain, which Odoo reads as every lead.
        val cohort = allOf(own, open)
        // Aggregate specs in field:sum form, requested only for fields the model has, so the list
        // can be empty.
        val sums =
                listOfNotNull(
                        m.getKey("revenue")?.plus(":sum"),
                        m.getKey("prorated")?.plus(":sum")
                )
        // The grouped read and the currency lookup run side by side over the same cohort. Results
        // are cast by position, so the order of the two lambdas must match indexes 0 and 1 below.
        val grouped =
                TaskRunner.invokeAll(
                        listOf(
                                { client.readGroupWithSums(m.modelName, cohort, s, sums) },
                                { client.currencyOf(m.modelName, cohort) }
                        ),
                        runConcurrently
                )
        val groups = grouped[0] as JSONArray
        val currency = grouped[1] as String

        val values = ArrayList<DashValue>()
        val rev = m.getKey("revenue")
        val prorated = m.getKey("prorated")
        var count = 0
        var expected = 0.0
        var weighted = 0.0
        // Walks the stage groups, adding each group's count and sums to the running totals and one
        // bar per stage. For example, a group of 3 leads with revenue 1200 and a group of 2 with
        // none give count 5 and expected 1200, and the second bar's text is just "2".
        for (i in 0 until groups.length()) {
            val g = groups.getJSONObject(i)
            val n = readCount(g)
            // Sums are read under the plain field name, without the :sum suffix. A missing field
            // or missing value counts as 0.0.
            val revSum = if (rev != null) g.optDouble(rev, 0.0) else 0.0
            val proratedSum = if (prorated != null) g.optDouble(prorated, 0.0) else 0.0
            count += n
            expected += revSum
            weighted += proratedSum
            // Each bar is labelled with the stage name (or "None"). Its link reuses the domain
            // Odoo returned for that group and sorts by revenue descending, or by id when there is
            // no revenue field.
            values.add(
                    DashValue(
                            label = readNameField(s, "None", g),
                            value = n.toDouble(),
                            text = n.toString() +
                                    if (revSum > 0) {
                                        " · " + SimSupport.formatCurrency(revSum, currency)
                                    } else "",
                            tone = 0,
                            filter =
                                    ListFilter(
                                            title = "${readNameField(s, "None", g)} · my leads",
                                            model = m.modelName,
                                            domain = domainOf(g).toString(),
                                            order = "${m.getKey("revenue") ?: "id"} desc",
                                            kind = RecordKind.LEAD
                                    )
                    )
            )
        }

        // Each money part appears only when its total is positive. With 5 open, 1200 expected and
        // 0 weighted, the headline shows the count and the expected part only.
        val headline =
                if (count == 0) "No open leads"
                else
                        "$count open" +
                                (if (expected > 0)
                                        " · ${SimSupport.formatCurrency(expected, currency)} expected"
                                else "") +
                                if (weighted > 0)
                                        " · ${SimSupport.formatCurrency(weighted, currency)} weighted"
                                else ""
        // The card's own link covers the whole cohort, while each bar's link covers one stage.
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline = headline,
                subtitle = "By stage",
                values = values,
                filter =
                        ListFilter(
                                title = "My open leads",
                                model = m.modelName,
                                domain = cohort.toString(),
                                order = "${m.getKey("revenue") ?: "id"} desc",
                                kind = RecordKind.LEAD
                        ),
                asOf = clock(),
                stale = false,
                odooModel = m.modelName
        )
    }

    /** The user's activities: overdue, due today and due in the next 7 days. */
    @Throws(JSONException::class)
    fun activitiesSummary(): CardData {
        val id = CardId.ACTIVITIES
        val m = fetchModel(RecordKind.ACTIVITY) ?: return notInstalled(id, "Activities")
        // Falls back to fixed field names when the map lacks a key, so this card always queries
        // instead of reporting a missing field.
        val deadline = m.getKey("deadline") ?: "date_deadline"
        val userField = m.getKey("user") ?: "user_id"
        // A single date serves all three buckets, so they cannot overlap even if midnight passes
        // while the card is built.
        val today = today()

        // Puts the ownership leaf in front of the given date leaves; vararg lets the upcoming
        // bucket pass two leaves that are ANDed together.
        fun cohort(vararg dateDomains: JSONArray): JSONArray {
            val own = DraftUtils.jsonArray(DraftUtils.jsonArray(userField, "=", userId))
            val dates = JSONArray()
            for (dateDomain in dateDomains) {
                dates.put(dateDomain)
            }
            return allOf(own, dates)
        }

        // Deadlines compare as ISO date strings. Overdue is strictly before today, due today is
        // equal to it, and upcoming is after today up to and including today plus 7. Each activity
        // falls into exactly one bucket, or none if it is further out.
        val overdue =
                cohort(
                        DraftUtils.jsonArray(deadline, "<", today.toString())
                )
        val dueToday =
                cohort(DraftUtils.jsonArray(deadline, "=", today.toString()))
        val upcoming =
                cohort(
                        DraftUtils.jsonArray(deadline, ">", today.toString()),
                        DraftUtils.jsonArray(deadline, "<=", today.plusDays(7).toString())
                )
        val filters = listOf(overdue, dueToday, upcoming)

        // The three counts run concurrently and are converted to Int in the order of filters, so
        // counts[0], [1] and [2] belong to overdue, dueToday and upcoming.
        val counts =
                TaskRunner.invokeAll(
                        filters.map { domain -> { client.count(m.modelName, domain) } },
                        runConcurrently
                ).map { (it as Number).toInt() }
        // Tone 2 goes to overdue, 1 to today and 0 to the week, the same scale the tickets and
        // calls cards use for their most pressing value.
        val values =
                listOf(
                        DashValue(
                                "Overdue",
                                counts[0].toDouble(),
                                counts[0].toString(),
                                2,
                                drillDownLink(m, "Overdue follow-ups", overdue)
                        ),
                        DashValue(
                                "Due today",
                                counts[1].toDouble(),
                                counts[1].toString(),
                                1,
                                drillDownLink(m, "Follow-ups due today", dueToday)
                        ),
                        DashValue(
                                "Next 7 days",
                                counts[2].toDouble(),
                                counts[2].toString(),
                                0,
                                drillDownLink(m, "Follow-ups this week", upcoming)
                        )
                )
        // The card is urgent whenever anything is overdue, and its own link opens the overdue list.
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline = "${counts[0]} overdue · ${counts[1]} today · ${counts[2]} this week",
                subtitle = "Your activities",
                values = values,
                filter = drillDownLink(m, "Overdue follow-ups", overdue),
                asOf = clock(),
                urgent = counts[0] > 0,
                odooModel = m.modelName
        )
    }

    /**
     * Counts the user's open leads with priority 2 or 3 whose last change is more than 7 days old.
     * The card shows only a headline and a link, with no bars.
     */
    @Throws(JSONException::class)
    fun hotLeadsSummary(): CardData {
        val id = CardId.HOT_LEADS
        val m = fetchModel(RecordKind.LEAD) ?: return notInstalled(id, "CRM")
        // Both priority and the change date are required, and each missing one gives its own
        // message.
        val priority = m.getKey("priority") ?: return unavailable(id, "This Odoo has no priority on leads.")
        val changed =
                m.getKey("write")
                        ?: return unavailable(id, "This Odoo has no change date on leads.")
        val own = m.getKey("user")?.let { DraftUtils.jsonArray(DraftUtils.jsonArray(it, "=", userId)) }
        val open =
                m.getKey("prob")?.let { DraftUtils.jsonArray(DraftUtils.jsonArray(it, "<", 100)) }
        // The cut-off is now minus 604,800,000 ms (7 days), written as a UTC string so it compares
        // with the datetimes Odoo stores. Priority values are matched as the strings "2" and "3".
        val hot =
                DraftUtils.jsonArray(
                        DraftUtils.jsonArray(priority, "in", DraftUtils.jsonArray("2", "3")),
                        DraftUtils.jsonArray(
                                changed,
                                "<",
                                utcFormat.format(
                                        Instant.ofEpochMilli(
                                                clock() - 7 * 24 * 60 * 60 * 1000L
                                        )
                                )
                        )
                )
        // own and open may be null and are skipped; the hot leaves are always present.
        val domain = allOf(own, open, hot)
        // Sorted by change date ascending, so the lead untouched the longest comes first.
        val filter =
                ListFilter(
                        title = "Hot leads not changed for 7 days",
                        model = m.modelName,
                        domain = domain.toString(),
                        order = "$changed asc",
                        kind = RecordKind.LEAD
                )
        // A single count, so no concurrent tasks are needed here.
        val stale = client.count(m.modelName, domain)
        // For example, 0 shows "None - good", 1 shows "1 lead" and 3 shows "3 leads". Any positive
        // count marks the card urgent.
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline = if (stale == 0) "None - good" else "$stale lead" + if (stale == 1) "" else "s",
                subtitle = "High priority, nobody changed them for 7 days",
                filter = filter,
                asOf = clock(),
                urgent = stale > 0,
                odooModel = m.modelName
        )
    }

    /** The user's open tasks by project. Tasks with no deadline never count as overdue. */
    @Throws(JSONException::class)
    fun tasksSummary(): CardData {
        val id = CardId.TASKS
        val m = fetchModel(RecordKind.TASK) ?: return notInstalled(id, "Project")
        // Bars group by project, so the project field is required.
        val project = m.getKey("project") ?: return unavailable(id, "This Odoo has no projects on tasks.")
        val me = userId
        // The assignee leaf depends on the field the map names. A multi-user field is matched with
        // in, a single-user field with =, and any other value leaves tasks unfiltered by user.
        val open =
                when (m.getKey("assignees")) {
                    "user_ids" ->
                            DraftUtils.jsonArray(
                                    DraftUtils.jsonArray("user_ids", "in", DraftUtils.jsonArray(me))
                            )
                    "user_id" ->
                            DraftUtils.jsonArray(
                                    DraftUtils.jsonArray("user_id", "=", me)
                            )
                    else -> null
                }
        // The user leaf is joined with whatever DomainFilters builds for this map; either side may
        // be missing, and concatArrays receives the user part even when it is null.
        val allOpen = JsonArrayUtil.concatArrays(open, DomainFilters.buildFilter(m) ?: JSONArray())
        val deadline = m.getKey("deadline")
        // Computed only when the model has a deadline field; otherwise it stays null and the
        // overdue count comes back as -1.
        val overdueDomain =
                deadline?.let {
                    // The map's own schema takes precedence over the session's server info when
                    // deciding whether deadlines are dates or datetimes.
                    val serverInfo = m.schema ?: client.session.serverInfo
                    val today = today()
                    val now = utcFormat.format(Instant.ofEpochMilli(clock()))
                    // Overdue means every open-task leaf plus a deadline strictly before today's
                    // local date or before now in UTC. A task with an empty deadline does not
                    // satisfy the less-than leaf.
                    JsonArrayUtil.concatArrays(
                            allOpen,
                            DraftUtils.jsonArray(
                                    DraftUtils.jsonArray(
                                            it,
                                            "<",
                                            // Date-only deadlines compare against the local day.
                                            if (serverInfo != null && serverInfo.taskDeadlineIsDate) today.toString()
                                            else now
                                    )
                            )
                    )
                }
        // The grouped read and the optional overdue count run together and are cast by position 0
        // and 1.
        val grouped =
                TaskRunner.invokeAll(
                        listOf(
                                { client.readGroup(m.modelName, allOpen, project) },
                                { overdueDomain?.let { client.count(m.modelName, it) } ?: -1 }
                        ),
                        runConcurrently
                )
        val groups = grouped[0] as JSONArray
        // -1 means the overdue count was not computed, and 0 means none are overdue. Only a count
        // above 0 marks the card urgent.
        val overdue = grouped[1] as Int

        // One bar per project, labelled "No project" when the group has no project name, and
        // sorted by count with the largest first. Each bar's link sorts by deadline ascending, or
        // by id when there is no deadline field.
        val items =
                (0 until groups.length()).map { groups.getJSONObject(it) }
                        .map { g ->
                            val linkDomain = domainOf(g)
                            DashValue(
                                    readNameField(project, "No project", g),
                                    readCount(g).toDouble(),
                                    readCount(g).toString(),
                                    0,
                                    filter =
                                            ListFilter(
                                                    title =
                                                            "${readNameField(project, "No project", g)} · my tasks",
                                                    model = m.modelName,
                                                    domain = linkDomain.toString(),
                                                    order = "${deadline ?: "id"} asc",
                                                    kind = RecordKind.TASK
                                            )
                            )
                        }
                        .sortedWith(compareByDescending<DashValue> { it.value })
        // For example, bars of 4 and 3 tasks with an overdue count of 2 give the headline "7 open
        // · 2 overdue". When the overdue count is -1, only "7 open" is shown.
        val total = items.sumOf { it.value }.toInt()
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline = if (total == 0) "No open tasks" else "$total open" + if (overdue >= 0) " · $overdue overdue" else "",
                subtitle = "By project",
                values = items,
                filter =
                        ListFilter(
                                title = "My open tasks",
                                model = m.modelName,
                                domain = allOpen.toString(),
                                order = "${deadline ?: "id"} asc",
                                kind = RecordKind.TASK
                        ),
                asOf = clock(),
                urgent = overdue > 0,
                odooModel = m.modelName
        )
    }

    @Throws(JSONException::class)
    fun ticketsSummary(): CardData {
        // Open tickets are grouped by priority, with a count of those whose SLA deadline is near
        // or past.
        val id = CardId.TICKETS
        val m = fetchModel(RecordKind.TICKET) ?: return notInstalled(id, "Helpdesk")
        val priority = m.getKey("priority") ?: return unavailable(id, "This Odoo has no priority on tickets.")
        // Open means the stage's is_close flag is false, a dotted path Odoo follows through the
        // stage relation. This leaf is fixed and does not come from the map.
        val open = DraftUtils.jsonArray(DraftUtils.jsonArray("stage_id.is_close", "=", false))
        val sla = m.getKey("sla")
        // At risk means an SLA deadline that is set and at or before now plus 14,400,000 ms (4
        // hours), so deadlines already passed count as well. Without an SLA field the count is -1
        // and leaves the headline.
        val slaRisk =
                sla?.let {
                    allOf(
                            open,
                            DraftUtils.jsonArray(
                                    DraftUtils.jsonArray(
                                            it,
                                            "<=",
                                            utcFormat.format(
                                                    Instant.ofEpochMilli(
                                                            clock() + 4 * 60 * 60 * 1000L
                                                    )
                                            )
                                    ),
                                    DraftUtils.jsonArray(it, "!=", false)
                            )
                    )
                }
        // Group read and SLA count run side by side, and the results are cast by position 0 and 1.
        val grouped =
                TaskRunner.invokeAll(
                        listOf(
                                { client.readGroup(m.modelName, open, priority) },
                                { slaRisk?.let { client.count(m.modelName, it) } ?: -1 }
                        ),
                        runConcurrently
                )
        val groups = grouped[0] as JSONArray
        val atRisk = grouped[1] as Int

        // Groups are sorted by the raw priority string in descending order before mapping. Because
        // the values are single characters, "3", "2", "1" and "0" come out as Urgent, High, Low
        // and Normal.
        val items =
                (0 until groups.length())
                        .map { groups.getJSONObject(it) }
                        .sortedWith(compareByDescending<JSONObject> { it.optString(priority) })
                        .map { g ->
                            val p = g.optString(priority)
                            // Tone 2 goes to priority 3 and tone 1 to priority 2; all others get
                            // 0.
                            DashValue(
                                    label = priorityLabel(p),
                                    value = readCount(g).toDouble(),
                                    text = readCount(g).toString(),
                                    tone = if (p == "3") 2 else if (p == "2") 1 else 0,
                                    filter =
                                            ListFilter(
                                                    title = "${priorityLabel(p)} tickets",
                                                    model = m.modelName,
                                                    domain = domainOf(g).toString(),
                                                    order = "id desc",
                                                    kind = RecordKind.TICKET
                                            )
                            )
                        }

        // For example, 5 and 2 tickets with 1 at risk give "7 open · 1 SLA at risk" and mark the
        // card urgent.
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline = "${items.sumOf { it.value }.toInt()} open" +
                        if (atRisk >= 0) " · $atRisk SLA at risk" else "",
                subtitle = "By priority",
                values = items,
                filter =
                        ListFilter(
                                title = "Open tickets",
                                model = m.modelName,
                                domain = open.toString(),
                                order = "id desc",
                                kind = RecordKind.TICKET
                        ),
                asOf = clock(),
                urgent = atRisk > 0,
                odooModel = m.modelName
        )
    }

    /** Open applicants grouped by stage, with the user's applicant activities of the next 7 days. */
    @Throws(JSONException::class)
    fun applicantsSummary(): CardData {
        val id = CardId.JOBS
        val m = fetchModel(RecordKind.APPLICANT) ?: return notInstalled(id, "Recruitment")
        val stage =
                m.getKey("stage") ?: return unavailable(id, "This Odoo has no stages on applicants.")
        // Without a status field the open filter is dropped and every applicant is counted.
        val status = m.getKey("status")
        val open =
                status?.let { DraftUtils.jsonArray(DraftUtils.jsonArray(it, "=", "ongoing")) }
        // Copies the status leaf into a fresh array, or returns an empty domain when status is
        // null.
        val cohort = allOf(open)
        // The activity model is looked up separately. If it is missing, the count below is -1 and
        // the subtitle falls back to "By stage"; if the lookup throws, this card fails.
        val activities = fetchModel(RecordKind.ACTIVITY)
        val today = today()
        val grouped =
                TaskRunner.invokeAll(
                        listOf(
                                { client.readGroup(m.modelName, cohort, stage) },
                                {
                                    // Matches activities linked to the applicant model, assigned
                                    // to the user, with a deadline on or before today plus 7.
                                    // There is no lower bound, so activities whose deadline has
                                    // passed count too.
                                    if (activities == null) -1
                                    else
                                            client.count(
                                                    activities.modelName,
                                                    DraftUtils.jsonArray(
                                                            DraftUtils.jsonArray("res_model", "=", m.modelName),
                                                            DraftUtils.jsonArray(
                                                                    activities.getKey("user") ?: "user_id",
                                                                    "=",
                                                                    userId
                                                            ),
                                                            DraftUtils.jsonArray(
                                                                    activities.getKey("deadline") ?: "date_deadline",
                                                                    "<=",
                                                                    today.plusDays(7).toString()
                                                            )
                                                    )
                                            )
                                }
                        ),
                        runConcurrently
                )
        val groups = grouped[0] as JSONArray
        val activityCount = grouped[1] as Int

        // Bars keep the order in which the server returned the groups, and each link sorts by last
        // change, newest first.
        val items =
                (0 until groups.length()).map { groups.getJSONObject(it) }
                        .map { g ->
                            val n = readCount(g)
                            DashValue(
                                    label = readNameField(stage, "None", g),
                                    value = n.toDouble(),
                                    text = readCount(g).toString(),
                                    tone = 0,
                                    filter =
                                            ListFilter(
                                                    title = "${readNameField(stage, "None", g)} · applicants",
                                                    model = m.modelName,
                                                    domain = domainOf(g).toString(),
                                                    order = "${m.getKey("write") ?: "id"} desc",
                                                    kind = RecordKind.APPLICANT
                                            )
                            )
                        }
        val total = items.sumOf { it.value }.toInt()
        // For example, a total of 1 shows "1 open applicant" and 4 shows "4 open applicants".
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline =
                        if (total == 0) "No open applicants"
                        else "$total open applicant" + if (total == 1) "" else "s",
                subtitle =
                        if (activityCount >= 0)
                                "$activityCount of your activities on applicants in the next 7 days"
                        else "By stage",
                values = items,
                filter =
                        ListFilter(
                                title = "Open applicants",
                                model = m.modelName,
                                domain = cohort.toString(),
                                order = "${m.getKey("write") ?: "id"} desc",
                                kind = RecordKind.APPLICANT
                        ),
                asOf = clock(),
                stale = false,
                odooModel = m.modelName
        )
    }

    /** The user's draft and sent quotations, and the sent ones without answer for 3 days. */
    @Throws(JSONException::class)
    fun quotationsSummary(): CardData {
        val id = CardId.QUOTES
        val m = fetchModel(RecordKind.QUOTE) ?: return notInstalled(id, "Sales")
        val state = m.getKey("state") ?: return unavailable(id, "This Odoo has no state on quotations.")
        // The amount field is optional; without it no sum is requested and every bar's sum is 0.
        val amount = m.getKey("amount")
        val own = m.getKey("user")?.let { DraftUtils.jsonArray(DraftUtils.jsonArray(it, "=", userId)) }
        // The state leaf is always added, while the user leaf only when the model has one.
        val open =
                JsonArrayUtil.concatArrays(
                        own,
                        DraftUtils.jsonArray(
                                DraftUtils.jsonArray(state, "in", DraftUtils.jsonArray("draft", "sent"))
                        )
                )
        val write = m.getKey("write")
        // Unanswered means state sent and a last change before now minus 259,200,000 ms (3 days).
        // Without a change-date field this is null and the count comes back as -1.
        val unanswered =
                write?.let {
                    JsonArrayUtil.concatArrays(
                            open,
                            DraftUtils.jsonArray(
                                    DraftUtils.jsonArray(state, "=", "sent"),
                                    DraftUtils.jsonArray(
                                            it,
                                            "<",
                                            utcFormat.format(
                                                    Instant.ofEpochMilli(
                                                            clock() - 3 * 24 * 60 * 60 * 1000L
                                                    )
                                            )
                                    )
                            )
                    )
                }
        // Three queries run together and are cast by positions 0, 1 and 2, so the order of the
        // lambdas must stay in step with the reads below.
        val grouped =
                TaskRunner.invokeAll(
                        listOf(
                                { client.readGroupWithSums(m.modelName, open, state, listOfNotNull(amount)) },
                                { unanswered?.let { client.count(m.modelName, it) } ?: -1 },
                                { client.currencyOf(m.modelName, open) }
                        ),
                        runConcurrently
                )
        val groups = grouped[0] as JSONArray
        val unansweredCount = grouped[1] as Int
        val currency = grouped[2] as String

        var count = 0
        var total = 0.0
        // count and total are updated inside the map lambda, which runs once per group, in order,
        // before the headline reads them.
        val items =
                (0 until groups.length()).map { groups.getJSONObject(it) }
                        .map { g ->
                            val n = readCount(g)
                            val sum = if (amount != null) g.optDouble(amount, 0.0) else 0.0
                            count += n
                            total += sum
                            // Any state value other than "sent", a blank one included, is labelled
                            // Draft.
                            val label = if (readNameField(state, "None", g) == "sent") "Sent" else "Draft"
                            DashValue(
                                    label = label,
                                    value = n.toDouble(),
                                    text = n.toString() +
                                            if (sum > 0) {
                                                " · " + SimSupport.formatCurrency(sum, currency)
                                            } else "",
                                    tone = 0,
                                    filter =
                                            ListFilter(
                                                    title = "$label quotations",
                                                    model = m.modelName,
                                                    domain = domainOf(g).toString(),
                                                    order = "${write ?: "id"} asc",
                                                    kind = RecordKind.QUOTE
                                            )
                            )
                        }

        // For example, 4 open worth 900 with 1 unanswered shows the count, the amount and "1
        // without answer for 3 days". A count of -1 drops that last part.
        val headline =
                if (count == 0) "No open quotations"
                else
                        "$count open" +
                                (if (total > 0)
                                        " · ${SimSupport.formatCurrency(total, currency)}"
                                else "") +
                                if (unansweredCount >= 0) " · $unansweredCount without answer for 3 days"
                                else ""
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline = headline,
                subtitle = "Draft and sent quotations",
                values = items,
                filter =
                        ListFilter(
                                title = "Open quotations",
                                model = m.modelName,
                                domain = open.toString(),
                                order = "${write ?: "id"} asc",
                                kind = RecordKind.QUOTE
                        ),
                asOf = clock(),
                urgent = unansweredCount > 0,
                odooModel = m.modelName
        )
    }

    /** Counts today's calls from this phone's call log. */
    fun callsSummary(): CardData {
        val id = CardId.CALLS_TODAY
        // When localSource is null, the code goes straight to the unavailable card below.
        if (localSource != null) {
            var summary: Triple<Int, Int, Int>? = null
            // Both the call-log permission and the enabled call setting are required; otherwise
            // summary stays null.
            if (AppContextHolder.appCtx!!.checkSelfPermission("android.permission.READ_CALL_LOG") ==
                            PackageManager.PERMISSION_GRANTED &&
                            CallOverlayManager.getServices(AppContextHolder.appCtx!!).settings.getSettings().enabled
            ) {
                // Local midnight comes from LocalDate.now and the system zone, not from clock and
                // zone.
                val startOfDay =
                        LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                val calls = CallLogSource(AppContextHolder.appCtx!!, 0).getRecentCalls(startOfDay, 200)
                // Type 1 counts as incoming, 2 as outgoing, and 3 or 5 as missed; calls of any
                // other type are left out of all three.
                summary =
                        Triple(
                                calls.count { it.type == 1 },
                                calls.count { it.type == 2 },
                                calls.count { it.type == 3 || it.type == 5 }
                        )
            }
            if (summary != null) {
                val (incoming, outgoing, missed) = summary
                // For example, 4 incoming, 2 outgoing and 1 missed give "7 calls today" and mark
                // the card urgent.
                val total = incoming + outgoing + missed
                // Only the Missed value sets text and tone; Incoming and Outgoing use the
                // DashValue defaults. This card has no link and no Odoo model.
                return CardData(
                        cardId = id,
                        state = CardState.OK,
                        headline = if (total == 0) "No calls yet today" else "$total call" + (if (total == 1) "" else "s") + " today",
                        subtitle = "Read on this phone only",
                        values =
                                listOf(
                                        DashValue(value = incoming.toDouble(), label = "Incoming"),
                                        DashValue(value = outgoing.toDouble(), label = "Outgoing"),
                                        DashValue(
                                                value = missed.toDouble(),
                                                label = "Missed",
                                                text = missed.toString(),
                                                tone = if (missed > 0) 2 else 0
                                        )
                                ),
                        asOf = clock(),
                        urgent = missed > 0
                )
            }
        }
        // Reached when localSource is null, the permission is missing or the setting is off; all
        // three cases show the same message.
        return unavailable(
                id,
                "Phone calls are off. Switch them on in Settings > Calls and calendar > Calls."
        )
    }

    /** Captures saved on this phone, per day over the last 7 days. */
    fun capturesSummary(): CardData {
        val id = CardId.CAPTURES_WEEK
        // Returns early on a null localSource, before the history is read.
        if (localSource == null) return unavailable(id, "Not available here.")
        val today = today()
        // Seven dates, oldest first, running from today minus 6 to today.
        val days = (6 downTo 0).map { today.minusDays(it.toLong()) }
        // Start of the oldest day in zone, so entries from earlier in that day still count.
        val cutoff = days.first().atStartOfDay(zone).toInstant().toEpochMilli()
        // A failure while loading history counts as no captures, so the card shows zero instead of
        // an error.
        val capturedAt = runCatching { HistoryStore.instance.loadEntries().map { it.time }.filter { it >= cutoff } }
                .getOrDefault(emptyList())
        // Each timestamp is bucketed by its local date. A day with no entries is missing from the
        // map and reads as 0 below.
        val perDay = capturedAt.groupingBy { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }.eachCount()
        // Labels are short English weekday names. For example, if today is a Wednesday the bars
        // run from Thu to Wed.
        val items =
                days.map { day ->
                    DashValue(
                            label = day.dayOfWeek.getDisplayName(
                                            TextStyle.SHORT,
                                            Locale.ENGLISH
                                    ),
                            value = (perDay[day] ?: 0).toDouble()
                    )
                }
        val week = items.sumOf { it.value }.toInt()
        return CardData(
                cardId = id,
                state = CardState.OK,
                headline = if (week == 0) "Nothing captured this week" else "$week captured this week",
                subtitle = "Saved from this phone",
                values = items,
                asOf = clock()
        )
    }

    /**
     * Wraps unavailable with a message naming the Odoo app the card needs.
     */
    fun notInstalled(id: CardId, app: String): CardData =
            unavailable(id, "$app is not installed in your Odoo, or you may not open it.")

    /**
     * Builds an UNAVAILABLE card carrying only the reason and the time; every other field takes
     * its CardData default.
     */
    fun unavailable(id: CardId, why: String) =
            CardData(
                    cardId = id,
                    state = CardState.UNAVAILABLE,
                    message = why,
                    asOf = clock()
            )

    companion object {
        /** How many records a group covers; falls back to the first key ending in "_count". */
        fun readCount(obj: JSONObject): Int {
            // A "__count" key wins whenever it is present.
            if (obj.has("__count")) return obj.optInt("__count")
            // Otherwise uses the first key ending in _count, in the order the object's key
            // iterator yields them. With no such key the group counts as 0.
            val countField =
                    obj.keys().asSequence().firstOrNull { it.endsWith("_count") }
                            ?: return 0
            return obj.optInt(countField)
        }

        // Builds the activity list links used by the activities card. It always uses the ACTIVITY
        // kind and sorts by deadline ascending, falling back to the fixed deadline field name.
        fun drillDownLink(m: JsonFieldMap, title: String, domain: JSONArray) =
                ListFilter(
                        title = title,
                        model = m.modelName,
                        domain = domain.toString(),
                        order = "${m.getKey("deadline") ?: "date_deadline"} asc",
                        kind = RecordKind.ACTIVITY
                )

        /** The domain Odoo sends along with a group. */
        fun domainOf(g: JSONObject): JSONArray = g.optJSONArray("__domain") ?: JSONArray()

        /** An absent field and a blank one both file under [missing]. */
        fun readNameField(
                field: String,
                missing: String,
                obj: JSONObject
        ): String =
                when (val value = obj.opt(field)) {
                    is JSONArray ->
                            value.optString(1).takeIf { it.isNotBlank() } ?: missing
                    is String -> value.takeIf { it.isNotBlank() } ?: missing
                    else -> missing
                }

        // Maps the priority strings to labels; "0", an empty string and any unknown value all read
        // as Normal.
        fun priorityLabel(p: String) =
                when (p) {
                    "3" -> "Urgent"
                    "2" -> "High"
                    "1" -> "Low"
                    else -> "Normal"
                }

        /** AND-joins domains: every leaf of each non-null part, in order. */
        private fun allOf(vararg parts: JSONArray?): JSONArray {
            // Odoo ANDs consecutive top-level terms, so placing the parts' terms side by side
            // joins the parts.
            val merged = JSONArray()
            // Null parts are skipped, so an optional filter that is missing simply widens the
            // result.
            for (part in parts.filterNotNull()) {
                for (i in 0 until part.length()) {
                    // Each term is put on its own rather than nesting the part, which keeps the
                    // result one flat level deep.
                    merged.put(part.get(i))
                }
            }
            // When all parts are null or empty this is an empty domain, which Odoo reads as
            // matching every record.
            return merged
        }
    }
}
