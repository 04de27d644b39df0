/*
 * Caches two kinds of data, chosen by which constructor built the instance. Built from a
 * PrefStore, it parses the stored settings JSON once and keeps the result. Built from a directory,
 * it keeps one connection's agenda in plan_cache.json. That form's store is a fetch function and
 * its storage is a ConnectionStore. Both forms memoize in the shared cached field: a SettingsData
 * in the first form, a Pair of connection key and AgendaData in the second. execute serves the
 * agenda from getCachedPlan while it is under two minutes old, otherwise fetches it and writes it
 * back through storePlan.
 */
package app.form

import app.activity3.AgendaData
import app.activity3.PlanUtils
import app.activity3.TaskRecord
import app.calls.TaskRunner
import app.capture.model.ApiException
import app.coroutines.context.CombinedOperation
import app.ui.ConnectionStore
import outbox.ErrorClassifier
import outbox.ErrorKind
import outbox.HistoryStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Connection UI settings disk parse cache + agenda JSON cache. */
class PlanCache {
    /**
     * Volatile so that getCachedPlan and storePlan, which are not synchronized, see each other's
     * latest write without taking a lock.
     */
    @Volatile var cached: Any? = null

    // PrefStore for the settings cache; the agenda fetch function for the file-backed cache.
    val store: Any

    // Listener list for the settings cache; the JSON file store for the file-backed cache.
    val storage: Any

    /** The settings form's listeners ([storage]); each hears the new SettingsData. */
    @Suppress("UNCHECKED_CAST")
    val listeners: CopyOnWriteArrayList<(SettingsData) -> Unit> get() = storage as CopyOnWriteArrayList<(SettingsData) -> Unit>

    /**
     * In this form storage starts as an empty listener list, which the listeners property exposes
     * with its typed view.
     */
    constructor(store: PrefStore) {
        this.store = store
        storage = CopyOnWriteArrayList<Any>()
    }

    /**
     * File-backed form: the plan is kept in plan_cache.json inside the given directory, and store
     * is what execute casts and calls as its fetch function.
     */
    constructor(file: File) {
        store = CombinedOperation(9)
        // The file holds a single connection's plan, keyed by the "conn" field that storePlan
        // writes and getCachedPlan checks.
        storage = ConnectionStore(File(file, "plan_cache.json"), HistoryStore.PLAIN_MODE)
    }

    /**
     * Synchronized so that concurrent first calls parse only once. A missing key, unreadable JSON
     * or any parse exception all yield a default SettingsData. That default is cached too, so
     * later calls return it without touching prefs again.
     */
    @Synchronized
    fun loadSettings(): SettingsData {
        (cached as SettingsData?)?.let { return it }
        val parsed = try {
            val json = (store as PrefStore).readString("settings_v1")
            if (json != null) SettingsCodec.parseSettings(JSONObject(json)) else SettingsData()
        } catch (e: Exception) {
            SettingsData()
        }
        cached = parsed
        return parsed
    }

    /**
     * Returns TaskRecord(plan, servedFromCacheAfterError, errorLabel). Example: a cached asOf of
     * 1,000,000 ms read at 1,100,000 gives an age of 100,000 < 120,000, so the cache is returned
     * with no fetch. At 1,130,000 the age is 130,000 and a fetch runs. forceRefresh always
     * fetches.
     */
    fun execute(connection: TaskRunner, connKey: String, forceRefresh: Boolean): TaskRecord {
        val cachedPlan = getCachedPlan(connKey)
        // The same timestamp drives the freshness check and is handed to fetch.
        val asOf = System.currentTimeMillis()
        if (!forceRefresh && cachedPlan != null &&
            asOf - cachedPlan.asOf < 120_000L
        ) {
            return TaskRecord(cachedPlan, false, null)
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            val fetch = store as (Any?, Long) -> AgendaData
            val plan = fetch(connection(), asOf)
            // Persisted before returning, so calls within the next two minutes reuse this plan.
            storePlan(connKey, plan)
            TaskRecord(plan, false, null)
        } catch (e: ApiException) {
            val kind = ErrorClassifier.classifyCode(e.code)
            // RETRY_LATER errors get a fixed unreachable message. Other errors show the exception
            // message, or the raw code when the message is null.
            val label = if (kind == ErrorKind.RETRY_LATER) "Odoo is not reachable" else e.message ?: e.code
            // The plan here is null when nothing was cached, and the flag is true only when an
            // older plan is being shown instead.
            TaskRecord(cachedPlan, cachedPlan != null, label)
        }
    }

    /**
     * The memory pair is used only when its key matches conn; otherwise the file is read. A file
     * for another connection returns null. A parse failure also returns null without touching
     * cached.
     */
    fun getCachedPlan(conn: String): AgendaData? {
        (cached as Pair<*, *>?)?.let { c -> if (c.first == conn) return c.second as AgendaData? }
        val obj = (storage as ConnectionStore).readJsonObject()
        if (obj.optString("conn") != conn) return null
        return runCatching { PlanUtils.parsePlan(obj.getJSONObject("data")) }.getOrNull()
            ?.also { cached = Pair(conn, it) }
    }

    fun storePlan(conn: String, plan: AgendaData) {
        val fileStore = storage as ConnectionStore
        val root = JSONObject().put("conn", conn)
        // The short keys below form the file's layout, so changing one means the parse in
        // getCachedPlan must read the new key. Count values are narrowed to Int.
        val data = JSONObject()
            .put("asOf", plan.asOf).put("tz", plan.timeZone).put("uid", plan.uid).put("pid", plan.partnerId).put("un", plan.userName)
            .put("acts", PlanUtils.toJsonArray(plan.activities.map { activity ->
                JSONObject().put("id", activity.id).put("rm", activity.resModel).put("ri", activity.resId).put("rn", activity.resName)
                    .put("ti", activity.typeId).put("tn", activity.typeName).put("cat", activity.category).put("ic", activity.icon)
                    .put("su", activity.summary).put("no", activity.note).put("dd", activity.deadline).put("ui", activity.userId)
                    .put("un", activity.userName).put("cb", activity.createdBy).put("ca", activity.createdAt).put("wa", activity.writeAt)
                    .put("ce", activity.calendarEventId).put("cn", activity.calendarEventName).put("ch", activity.chainingType)
                    .put("au", activity.automated).put("rp", activity.resPartner).put("cw", activity.canWrite)
                    .put("at", activity.attachmentCount).put("mt", JSONArray(activity.attachmentIds)).put("ss", activity.syncState)
                    .put("ut", activity.userTz)
            }))
            .put("done", PlanUtils.toJsonArray(plan.doneActivities.map { done ->
                JSONObject().put("id", done.id).put("ty", done.type).put("tn", done.typeName).put("cat", done.category)
                    .put("su", done.summary).put("fb", done.feedback).put("rm", done.resModel).put("ri", done.recordId)
                    .put("rn", done.resName).put("da", done.doneAt).put("db", done.doneBy)
            }))
            .put("meets", PlanUtils.toJsonArray(plan.meetings.map { meeting ->
                JSONObject().put("id", meeting.id).put("n", meeting.name).put("s", meeting.start).put("e", meeting.stop)
                    .put("ad", meeting.allDay).put("sd", meeting.startDate).put("ed", meeting.stopDate).put("du", meeting.duration)
                    .put("lo", meeting.location).put("vu", meeting.videoUrl).put("de", meeting.description)
                    .put("ai", JSONArray(meeting.attendeeIds)).put("an", JSONArray(meeting.attendeeNames))
                    .put("oi", meeting.organizerId).put("on", meeting.organizerName)
                    .put("al", JSONArray(meeting.alarms)).put("alid", JSONArray(meeting.alarmIds))
                    .put("pr", meeting.privacy).put("sa", meeting.showAs).put("rc", meeting.recurrent).put("rt", meeting.recurrenceRule)
                    .put("rm", meeting.resModel).put("ri", meeting.resId).put("ms", meeting.myStatus)
                    .put("ca", JSONArray(meeting.categories))
            }))
            .put("tasks", PlanUtils.toJsonArray(plan.tasks.map { task ->
                JSONObject().put("id", task.id).put("n", task.name).put("pi", task.projectId).put("pn", task.projectName)
                    .put("si", task.stageId).put("sn", task.stageName).put("dl", task.deadline).put("pr", task.priority)
                    .put("st", task.state).put("tg", JSONArray(task.tags)).put("as", JSONArray(task.assignees))
                    .put("cu", task.customer).put("pa", task.parent).put("de", task.description).put("ph", task.plannedHours)
            }))
            .put("notes", JSONArray(plan.notes))
            .put("co", JSONObject().apply { plan.counts.forEach { (key, value) -> put(key, value.toInt()) } })
        // Overwrites the whole file, replacing any plan stored for a different connection.
        fileStore.writeFileText(root.put("data", data).toString())
        // Updated after the write so the next getCachedPlan for conn skips the file.
        cached = Pair(conn, plan)
    }
}
