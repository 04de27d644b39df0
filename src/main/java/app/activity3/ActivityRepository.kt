package app.activity3

import app.activity.htmlToText
import app.activity.optIntList
import app.activity.optFirstInt
import app.activity.optPairString
import app.activity.optStringOrEmpty
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.capture.model.OdooErrors
import app.company.CompanyContext
import outbox.DraftUtils.jsonArray as jsonArrayOf
import outbox.DraftUtils.jsonObject as jsonObjectOf
import app.session.CurrentUser
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** Odoo reads and writes behind the activity screens: activities, calendar events and tasks. */
class ActivityRepository(client0: OdooClient) {
    /**
     * Every call in this class goes through this wrapped client, never through client0.
     */
    val client = CompanyContext.applyDayContext(client0)

    /**
     * Volatile because getCurrentUser and getUserTimezones may write it from different threads.
     * There is no lock, so two callers can both read it from the server.
     */
    @Volatile private var timezone: String? = null

    /** Error codes that [readPart] passes on instead of recording. */
    private val fatalCodes = setOf(
        "NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED",
        "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB",
    )

    /**
     * Runs [block]; an API error that isn't a connection or session problem becomes a line in
     * [errors] labelled [label] instead of failing the whole read.
     */
    fun readPart(errors: ArrayList<String>, label: String, block: () -> Unit) {
        try {
            block()
        } catch (e: ApiException) {
            // Connection and session errors are rethrown so the caller can react to them. Any
            // other API error becomes one labelled line, with the detail cut to 80 characters.
            if (e.code in fatalCodes) throw e
            errors.add(
                when (e.code) {
                    "ACCESS" -> "$label: no access"
                    "UNSUPPORTED_MODULE" -> "$label: not available in this Odoo"
                    else -> "$label: could not be read (${OdooErrors.describe(e.message, e.code).take(80)})"
                }
            )
        }
    }

    fun getActivity(id: Int): Activity2? {
        val domain = jsonArrayOf(jsonArrayOf("id", "=", id))
        val records = client.searchRead(
            "mail.activity", domain, getActivityFields(), 1, null,
            jsonObjectOf("active_test" to false),
        )
        val record = records.optJSONObject(0) ?: return null
        return PlanActivityParser.parseActivity(
            record,
            getMailTemplates(listOf(record)),
            getUserTimezones(listOf(record))[optFirstInt("user_id", record)].orEmpty(),
        )
    }

    /**
     * Activity fields that exist on this server's mail.activity; all of them when the field
     * list can't be read.
     */
    fun getActivityFields(): List<String> {
        val fields = runCatching { client.fieldsGet("mail.activity") }.getOrNull()
        // When fields is null (the read failed) the comparison is true, so every known field is
        // kept.
        return Activity2.ACTIVITY_FIELDS.filter { fields?.has(it) != false }
    }

    /**
     * [resModel] narrows to global types plus ones specific to that model; null lists
     * every type.
     */
    fun getActivityTypes(resModel: String?): List<ActivityType> {
        val domain = if (!resModel.isNullOrEmpty()) {
            // This is the prefix OR of an Odoo domain: types with no res_model (global ones) or
            // with this model.
            jsonArrayOf("|", jsonArrayOf("res_model", "=", false), jsonArrayOf("res_model", "=", resModel))
        } else {
            jsonArrayOf()
        }
        val typeFields = runCatching { client.fieldsGet("mail.activity.type") }.getOrNull()
        val fields = ActivityType.FIELD_NAMES.filter { typeFields?.has(it) != false }
        // At most 100 types, ordered by sequence and then id.
        val records = client.searchRead("mail.activity.type", domain, fields, 100, "sequence, id")
        return (0 until records.length()).map { i ->
            val r = records.getJSONObject(i)
            ActivityType(
                id = r.optInt("id", 0),
                name = optStringOrEmpty("name", r),
                category = optStringOrEmpty("category", r).ifEmpty { "default" },
                icon = optStringOrEmpty("icon", r),
                delayUnit = optStringOrEmpty("delay_unit", r).ifEmpty { "days" },
                delayFrom = optStringOrEmpty("delay_from", r).ifEmpty { "previous_activity" },
                summary = optStringOrEmpty("summary", r),
                defaultUserName = optPairString("default_user_id", r),
                defaultNote = optStringOrEmpty("default_note", r),
                chainingType = optStringOrEmpty("chaining_type", r).ifEmpty { "suggest" },
                suggestedNextTypeIds = optIntList("suggested_next_type_ids", r),
                resModel = optStringOrEmpty("res_model", r),
            )
        }
    }

    /**
     * Read calendar.alarm.duration_minutes for [alarmIds], keeping only notification alarms,
     * without duplicates.
     */
    fun getAlarmMinutes(alarmIds: List<Int>): List<Int> {
        if (alarmIds.isEmpty()) return emptyList()
        val alarms = client.read(
            "calendar.alarm", alarmIds, listOf("duration_minutes", "alarm_type")
        )
        val records = (0 until alarms.length()).map { alarms.getJSONObject(it) }
        // distinct keeps the first occurrence, so two alarms of the same length produce one entry,
        // in read order.
        return records
            .filter { optStringOrEmpty("alarm_type", it) == "notification" }
            .map { it.optInt("duration_minutes", 0) }
            .distinct()
    }

    /**
     * Timezone names (res.users.tz) keyed by user id, for each record's assignee and, when
     * one of the records is theirs, the signed-in user.
     */
    fun getUserTimezones(records: List<JSONObject>): HashMap<Int, String> {
        val me = client.uid
        // The signed-in user is left out of the batch read because their zone is filled in below.
        // Only the first 100 distinct assignees are read, and any others get no entry.
        val ids = records.map { optFirstInt("user_id", it) }
            .filter { it > 0 && it != me }
            .distinct()
            .take(100)
        val out = HashMap<Int, String>()
        if (ids.isNotEmpty()) {
            // A failed read leaves the map without those users instead of failing the caller, who
            // then falls back to an empty zone.
            runCatching {
                val users = client.read("res.users", ids, listOf("tz"))
                for (i in 0 until users.length()) {
                    val u = users.getJSONObject(i)
                    out[u.optInt("id", 0)] = optStringOrEmpty("tz", u)
                }
            }
        }
        // The signed-in user's zone comes from getCurrentUser's cached `timezone` when set.
        if (records.any { optFirstInt("user_id", it) == me }) {
            // A failed or empty read caches an empty string too, so later calls reuse it and skip
            // the server until getCurrentUser stores the real zone.
            out[me] = this.timezone ?: run {
                runCatching {
                    client.read("res.users", listOf(client.uid), listOf("tz")).optJSONObject(0)
                        ?.let { optStringOrEmpty("tz", it) }.orEmpty()
                }.getOrDefault("").also { this.timezone = it }
            }
        }
        return out
    }

    fun deleteActivity(id: Int) {
        try {
            // A not-found error is swallowed, so deleting an activity that is already gone still
            // succeeds.
            client.call("mail.activity", "unlink", jsonArrayOf(jsonArrayOf(id)), JSONObject(), true)
        } catch (e: ApiException) {
            if (!e.isNotFound()) throw e
        }
    }

    /** The signed-in user; logs in first when there is no session yet. Caches the user's timezone. */
    fun getCurrentUser(): CurrentUser {
        // A uid of 0 means there is no session yet. After authenticate, client.uid is read again.
        if (client.uid == 0) client.authenticate()
        val record = client.read(
            "res.users", listOf(client.uid), listOf("name", "tz", "partner_id"),
        ).optJSONObject(0)
        if (record != null) {
            timezone = optStringOrEmpty("tz", record)
        }
        val uid = client.uid
        val partnerId = if (record != null) optFirstInt("partner_id", record) else 0
        // Falls back to the login when the record is missing or its name is empty.
        val name = record?.let { optStringOrEmpty("name", it) }?.ifEmpty { client.login } ?: client.login
        val tz = record?.let { optStringOrEmpty("tz", it) }.orEmpty()
        return CurrentUser(uid, partnerId, name, tz)
    }

    /** Calendar event [id] with attendee and reminder names, or null when it can't be found. */
    fun getCalendarEvent(id: Int, user: CurrentUser): CalendarEvent? {
        val domain = jsonArrayOf(jsonArrayOf("id", "=", id))
        // A field list that can't be read counts as having the field.
        val fields = CalendarEvent.EVENT_FIELDS.filter { field ->
            runCatching { client.fieldsGet("calendar.event").has(field) }.getOrDefault(true)
        }
        val record = client.searchRead("calendar.event", domain, fields, 1).optJSONObject(0) ?: return null
        val partners = runCatching {
            getDisplayNames("res.partner", optIntList("partner_ids", record))
        }.getOrDefault(emptyMap())
        val alarms = runCatching {
            getDisplayNames("calendar.alarm", optIntList("alarm_ids", record))
        }.getOrDefault(emptyMap())
        return parseEvent(record, partners, alarms, emptyMap(), emptyMap())
    }

    fun assignUser(id: Int, userId: Int) {
        val values = JSONObject().put("user_id", userId)
        client.execute("mail.activity", "write", jsonArrayOf(jsonArrayOf(id), values))
    }

    /**
     * Defaults for a new activity on [model] (record [resId] when > 0) from
     * mail.activity.default_get; fails when the model doesn't support activities.
     */
    fun getDefaultActivity(resId: Int, model: String): PlanNote {
        val context = jsonObjectOf("default_res_model" to model).apply {
            // default_res_id is only sent for a real record. Without it, the defaults apply to the
            // model alone.
            if (resId > 0) put("default_res_id", resId)
        }
        val fields = jsonArrayOf(jsonArrayOf("res_model_id", "res_model", "res_id", "activity_type_id"))
        val args = jsonObjectOf("context" to context)
        val res = client.execute("mail.activity", "default_get", fields, args) as? JSONObject
        // A missing or non-positive res_model_id means the model can't take activities, so an
        // error is raised instead of returning defaults.
        val modelId = (res?.opt("res_model_id") as? Number)?.toInt() ?: 0
        if (modelId <= 0) {
            throw ApiException("UNSUPPORTED_MODULE", "$model does not support activities in this Odoo.")
        }
        // Display name of the target record; empty when there is none or it can't be read.
        val label = if (resId <= 0) "" else runCatching {
            client.read(model, listOf(resId), listOf("display_name"))
                .optJSONObject(0)?.let { optStringOrEmpty("display_name", it) }.orEmpty()
        }.getOrDefault("")
        return PlanNote(resId, modelId, model, label)
    }

    /** Moves the deadline of activity [id] to [day]. */
    fun setDeadline(id: Int, day: LocalDate) {
        val values = JSONObject().put("date_deadline", day.toString())
        client.execute("mail.activity", "write", jsonArrayOf(jsonArrayOf(id), values))
    }

    /** Write a new deadline to the underlying record. */
    fun updateTaskDeadline(id: Int, date: LocalDate?, dateText: String?) {
        val ids = jsonArrayOf(id)
        val deadlineType = runCatching {
            client.fieldsGet("project.task").optJSONObject("date_deadline")?.optString("type")
        }.getOrNull()
        // The server's field type decides the format. A date field gets ISO yyyy-MM-dd, a datetime
        // field gets dateText when given, and an unreadable type falls back to
        // the server profile's taskDeadlineIsDate.
        val dateOnlyField = when (deadlineType) {
            "date" -> true
            "datetime" -> false
            else -> client.profile.taskDeadlineIsDate
        }
        val newDeadline: Any = when {
            // A null date writes false, which clears the deadline in Odoo.
            date == null -> false
            dateOnlyField -> date.toString()
            // Without dateText, a datetime field still gets the bare ISO date.
            dateText == null -> date.toString()
            else -> dateText
        }
        client.execute("project.task", "write", jsonArrayOf(ids, jsonObjectOf("date_deadline" to newDeadline)))
    }

    /**
     * Marks task [id] done: through its state field, or, where tasks close by stage, by moving
     * it to the first closing stage of its project.
     */
    fun markTaskDone(id: Int) {
        // When the server profile's taskDoneByStage is false, the state value "1_done" is written and no stage is
        // looked up.
        if (!client.profile.taskDoneByStage) {
            client.execute(
                "project.task", "write",
                jsonArrayOf(jsonArrayOf(id), jsonObjectOf("state" to "1_done")),
            )
            return
        }

        // No state field: move the task to a stage whose closing flag is set.
        val task = client.searchRead(
            "project.task", jsonArrayOf(jsonArrayOf("id", "=", id)), listOf("project_id", "stage_id"), 1, null,
        ).optJSONObject(0) ?: throw ApiException("NOT_FOUND", "This task no longer exists in Odoo.")
        // Many2one values arrive as an [id, name] pair. A missing or false value gives 0.
        val projectId = task.optJSONArray("project_id")?.optInt(0) ?: 0
        if (projectId <= 0) {
            // Without a project there are no stages to pick from.
            throw ApiException("VALIDATION", "This task has no project, so Odoo has no " +
                "closing stage for it. Open it in Odoo.")
        }
        val typeFields = client.fieldsGet("project.task.type").keys().asSequence().toSet()
        // is_closed is preferred when the stage model has it. Otherwise fold is taken as the
        // closing flag.
        val closedField = if ("is_closed" in typeFields) {
            "is_closed"
        } else {
            "fold"
        }
        val stageRecords = client.searchRead(
            "project.task.type", jsonArrayOf(jsonArrayOf("project_ids", "in", jsonArrayOf(projectId))),
            listOf("name", closedField), 60, "sequence, id",
        )
        val stages = (0 until stageRecords.length()).map { stageRecords.getJSONObject(it) }
        val currentId = task.optJSONArray("stage_id")?.optInt(0) ?: 0
        val closed = stages.filter { it.optBoolean(closedField) }
        val open = stages.filterNot { it.optBoolean(closedField) }
        // Already in a closing stage: nothing to move.
        val alreadyClosed = closed.any { it.optInt("id") == currentId }
        // The first closing stage in sequence order is the target.
        val stage = if (alreadyClosed) null else closed.firstOrNull()
        if (stage == null) {
            // Without a closing stage, don't move the task into an open one.
            if (!alreadyClosed) {
                throw ApiException("VALIDATION", "This project has no closing stage in Odoo. " +
                    "Open the task in Odoo to finish it.")
            }
            // The task is already in a closing stage, so nothing is written.
            return
        }
        client.execute(
            "project.task", "write",
            jsonArrayOf(jsonArrayOf(id), jsonObjectOf("stage_id" to stage.optInt("id"))),
        )
    }

    /** The stages of project [projectId] in sequence order; empty without a project. */
    fun getTaskStages(projectId: Int): List<IdNameRecord> {
        // Ids of 0 or less mean no project and return no stages without a server call.
        if (projectId <= 0) return emptyList()
        val records = client.searchRead(
            "project.task.type",
            jsonArrayOf(jsonArrayOf("project_ids", "in", jsonArrayOf(projectId))), listOf("name"),
            30, "sequence, id",
        )
        return (0 until records.length()).map { i ->
            val r = records.getJSONObject(i)
            IdNameRecord(r.optInt("id", 0), optStringOrEmpty("name", r))
        }
    }

    /** Task [id] with its tag and assignee names, or null when it can't be found. */
    fun getTaskDetails(id: Int): PlanTask? {
        val taskFields = client.fieldsGet("project.task")
        val domain = jsonArrayOf(jsonArrayOf("id", "=", id))
        // Only the fields this server has are read.
        val fields = (PlanTask.TASK_FIELD_NAMES + listOf("allocated_hours", "planned_hours", "subtask_count"))
            .filter(taskFields::has)
        val record = client.searchRead("project.task", domain, fields, 1).optJSONObject(0) ?: return null
        // Tag and assignee names; empty when they can't be read.
        return TaskJsonParser.parseTask(
            record,
            runCatching { getDisplayNames("project.tags", optIntList("tag_ids", record)) }.getOrDefault(emptyMap()),
            runCatching { getDisplayNames("res.users", optIntList("user_ids", record)) }.getOrDefault(emptyMap()),
        )
    }

    /** mail.template names for the templates attached to [records]. */
    fun getMailTemplates(records: List<JSONObject>): Map<Int, String> {
        // Only the first 50 distinct template ids are read. A failed read yields no names rather
        // than an error.
        val ids = records.flatMap { optIntList("mail_template_ids", it) }.distinct().take(50)
        if (ids.isEmpty()) return emptyMap()
        return runCatching { getDisplayNames("mail.template", ids) }.getOrDefault(emptyMap())
    }

    /** id -> display_name for up to 200 records of [model]. */
    fun getDisplayNames(model: String, ids: List<Int>): Map<Int, String> {
        // Ids past the first 200 distinct ones get no name.
        val batch = ids.distinct().take(200)
        if (batch.isEmpty()) return emptyMap()
        val records = client.read(model, batch, listOf("display_name"))
        return buildMap {
            for (i in 0 until records.length()) {
                val rec = records.getJSONObject(i)
                // A record without an id is stored under 0.
                put(rec.optInt("id", 0), optStringOrEmpty("display_name", rec))
            }
        }
    }

    /**
     * Everything the plan card sheet shows about one linked activity: the row itself, whether
     * the related record still lists it, the record's activity state, summary, deadline and
     * assignee, whether the server still formats the activity, and feedback lines taken from
     * the record's recent messages that mention the activity.
     */
    fun getActivitySummary(id: Int): PlanItem {
        val activity = getActivity(id)
        var isInPlan = false
        var colorKey = ""
        var summary = ""
        var dueDate = ""
        var assigneeName = ""
        val feedback = ArrayList<String>()
        // The record lookups only run when the activity points at a real record. Otherwise the
        // fields keep their empty defaults.
        if (activity != null && activity.resModel.isNotEmpty() && activity.resId > 0) {
            val (model, resId, typeName) = Triple(activity.resModel, activity.resId, activity.summary)
            val modelFields = runCatching { client.fieldsGet(model) }.getOrNull()
            // Only the activity_* fields this model has.
            val fetch = listOf("activity_ids", "activity_state", "activity_summary",
                "activity_date_deadline", "activity_user_id")
                .filter { modelFields?.has(it) != false }
            val rec = client.read(model, listOf(resId), fetch).optJSONObject(0)
            if (rec != null) {
                // isInPlan stays false when the record can't be read or has no activity_ids field.
                isInPlan = id in optIntList("activity_ids", rec)
                colorKey = optStringOrEmpty("activity_state", rec)
                summary = optStringOrEmpty("activity_summary", rec)
                dueDate = optStringOrEmpty("activity_date_deadline", rec)
                assigneeName = optPairString("activity_user_id", rec)
            }
            // Recent-first and capped at 20 messages.
            val messages = runCatching {
                client.searchRead(
                    "mail.message",
                    jsonArrayOf(jsonArrayOf("model", "=", model), jsonArrayOf("res_id", "=", resId)),
                    listOf("body", "message_type", "mail_activity_type_id"),
                    limit = 20, order = "id desc",
                )
            }.getOrNull()
            if (messages != null) {
                for (i in 0 until messages.length()) {
                    val body = htmlToText(optStringOrEmpty("body", messages.getJSONObject(i)))
                    // A message mentioning the activity's text counts as feedback; its first
                    // non-blank line is shown.
                    if (typeName.isNotEmpty() && typeName in body) {
                        // Only the first non-blank line is kept, cut to 120 characters. A message
                        // may appear once per match, in newest-first order.
                        feedback.add(body.lines().firstOrNull { it.isNotBlank() }
                            .orEmpty().take(120))
                    }
                }
            }
            // Pending count for this model from the systray; the value is not used.
            runCatching {
                val systray = client.execute(
                    "res.users", "systray_get_activities", jsonArrayOf(), JSONObject(),
                ) as? JSONArray
                val rows = (0 until (systray?.length() ?: 0)).map { systray!!.getJSONObject(it) }
                rows.firstOrNull { optStringOrEmpty("model", it) == model }?.optInt("total_count", 0) ?: 0
            }
        }
        // True when the server still formats the activity.
        val outcomeKnown = runCatching {
            val formatted = client.execute(
                "mail.activity", "activity_format", jsonArrayOf(jsonArrayOf(id)), JSONObject(),
            ) as? JSONArray
            (formatted?.length() ?: 0) > 0
        }.getOrDefault(false)
        return PlanItem(
            activity, isInPlan, colorKey, summary, dueDate, assigneeName, outcomeKnown, feedback,
        )
    }

    /**
     * Marks activity [id] done through mail.activity.action_feedback with optional [feedback].
     * Returns the server's numeric result, or 0 when there is none or the activity is gone.
     */
    fun actionFeedback(id: Int, feedback: String = ""): Int {
        val kwargs = JSONObject()
        // A blank feedback is left out of kwargs entirely. Otherwise it is sent trimmed.
        if (!feedback.isBlank()) kwargs.put("feedback", feedback.trim())
        return try {
            (client.call(
                "mail.activity", "action_feedback", jsonArrayOf(jsonArrayOf(id)), kwargs, true,
            ) as? Number)?.toInt() ?: 0
        } catch (e: ApiException) {
            if (!e.isNotFound()) throw e
            0   // already closed or deleted
        }
    }

    /**
     * action_feedback_schedule_next: marks activity [id] done with optional [feedback] and
     * returns the follow-up context, if the server sent one.
     */
    fun feedbackAndScheduleNext(id: Int, feedback: String = ""): ParsedResponse {
        val kwargs = JSONObject()
        if (!feedback.isBlank()) kwargs.put("feedback", feedback.trim())
        val result = client.call(
            "mail.activity", "action_feedback_schedule_next", jsonArrayOf(jsonArrayOf(id)), kwargs, true,
        ) as? JSONObject
        // The first value is true when the server returned no object. The context is null when
        // absent.
        return ParsedResponse(result == null, result?.optJSONObject("context"))
    }

    companion object {
        /** Whether the error says the record is already gone. */
        fun ApiException.isNotFound(): Boolean {
            // Lowercased so the phrase checks ignore case. For example, "MissingError" in the text
            // matches "missingerror".
            val message = message.orEmpty().lowercase()   // heuristic over the message text
            return code == "NOT_FOUND" || code == "MISSING_RECORD" ||
                "does not exist" in message || "has been deleted" in message ||
                "missingerror" in message
        }
    }

    /** The target model's mail.activity defaults ([getDefaultActivity]): its modelId is the ir.model id. */
    fun recordInfo(resId: Int, model: String): PlanNote = getDefaultActivity(resId, model)

    /**
     * The day's plan as of [asOf]: the user's activities and tasks, the meetings around today and
     * the activities done in the last 30 days. A part that fails for other than a connection or
     * session reason leaves its list empty and becomes one line of the plan's notes ([readPart]).
     */
    fun loadPlan(asOf: Long): AgendaData {
        val user = getCurrentUser()
        val errors = ArrayList<String>()
        val activities = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        val done = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        val meetings = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        val tasks = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        readPart(errors, "Activities") { RecordLoader(activities, this, user, 1).run() }
        readPart(errors, "Meetings") { CalendarActivityLoader(asOf, meetings, this, user).invoke() }
        readPart(errors, "Done activities") { CalendarActivityLoader(done, this, user, asOf).invoke() }
        readPart(errors, "Tasks") { RecordLoader(tasks, this, user, 0).run() }
        @Suppress("UNCHECKED_CAST")
        return AgendaData(
            asOf, user.tz, user.uid, user.partnerId, user.name,
            activities.element as List<Activity2>? ?: emptyList(),
            done.element as List<DoneActivity>? ?: emptyList(),
            meetings.element as List<CalendarEvent>? ?: emptyList(),
            tasks.element as List<PlanTask>? ?: emptyList(),
            errors,
        )
    }
}
