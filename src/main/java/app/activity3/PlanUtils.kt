package app.activity3

import android.content.Context
import app.dispatch.AppServices
import app.velmelor.DeadlineCalendar
import app.settings2.ActionMapper
import app.settings2.ServiceFactory
import app.calls.StartupTask
import app.form.PlanCache
import app.stub.CctBackend
import app.tasks2.JobStore
import calendar.sync.CalendarStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import outbox.SharedPreferencesStore
import java.io.File
import java.time.LocalDate
import java.util.TreeMap

object PlanUtils {

    /** Process-scoped accessor. Lazily creates the shared [ServiceContainer] on first
     *  use; it is kept until [clearCache] drops it. */
    fun getRepository(ctx: Context): ServiceContainer {
        // Fast path without the lock. The second check inside synchronized ensures only one
        // container is ever created.
        ServiceContainer.instance?.let { return it }
        synchronized(this) {
            ServiceContainer.instance?.let { return it }
            // Uses the application context so the container outlives any Activity passed in.
            val created = createRepository(ctx.applicationContext)
            ServiceContainer.instance = created
            return created
        }
    }

    /** "Clear cache": deletes the "wpi" and "plan_plans" directories, clears the
     *  "wpi_settings" preferences and drops the shared [ServiceContainer].
     *  Failures while deleting or clearing are ignored. */
    fun clearCache(context: Context) {
        // Shares the lock with getRepository, so a container cannot be built while files are being
        // deleted.
        synchronized(this) {
            val app = context.applicationContext
            runCatching {
                File(app.filesDir, "wpi").deleteRecursively()
                File(app.filesDir, "plan_plans").deleteRecursively()
            }
            runCatching {
                app.getSharedPreferences("wpi_settings", android.content.Context.MODE_PRIVATE).edit().clear().apply()
            }
        // Dropped even if deleting files failed. The next getRepository builds a fresh one.
        ServiceContainer.instance = null
        }
    }

    private fun createRepository(app: Context): ServiceContainer {
        // mkdirs runs on every creation, which recreates the directories clearCache removed.
        val wpiDir   = File(app.filesDir, "wpi").apply { mkdirs() }
        val cache = PlanCache(File(wpiDir, "cache"))
        val appContext = app.applicationContext!!
        return ServiceContainer(
            cache,
            AppServices(
                CalendarStore(appContext, 1),
                JobStore(appContext.filesDir, 2),
                ServiceFactory(24)
            ),
            CctBackend(File(wpiDir, "links")),
            SharedPreferencesStore(app, "wpi_settings"),
            File(wpiDir, "plans").apply { mkdirs() },
            StartupTask(app, StartupTask.Mode.GOOGLE_TASKS_SOURCE),
            ::TaskStore,
            ::SmartParsers
        )
    }

    /** Reads a stored plan snapshot back into an [AnalysisResult]. */
    @Throws(JSONException::class)
    fun parsePlan(o: JSONObject): AnalysisResult = AnalysisResult(
        asOf = o.optLong("asOf"),
        tz   = o.optString("tz"),
        uid  = o.optInt("uid"),
        pid  = o.optInt("pid"),
        bn   = o.optString("un"),
        activities    = parseList(o.optJSONArray("acts"), PlanActivity::fromStored),
        completed   = parseList(o.optJSONArray("done"), DoneActivity::fromStored),
        meetings      = parseList(o.optJSONArray("meets"), CalendarEvent::fromStored),
        tasks         = parseList(o.optJSONArray("tasks"), PlanTask::fromStored),
        notes         = (0 until (o.optJSONArray("notes")?.length() ?: 0)).map { i -> o.getJSONArray("notes").getString(i) },
        completedCounts = o.optJSONObject("co")?.let { obj ->
            obj.keys().asSequence().associateWith { obj.optInt(it) }
        } ?: emptyMap()
    )

    /** Builds the plan from the stored form's fields, by their true names (see AgendaData's aliases). */
    private fun AnalysisResult(
        asOf: Long, tz: String, uid: Int, pid: Int, bn: String,
        activities: List<Activity2>, completed: List<DoneActivity>, meetings: List<CalendarEvent>,
        tasks: List<PlanTask>, notes: List<String>, completedCounts: Map<String, Int>,
    ): AgendaData = AgendaData(asOf, tz, uid, pid, bn, activities, completed, meetings, tasks, notes, completedCounts)

    /** Parses every object of [arr]; entries that fail to parse or yield null are skipped. */
    fun <T : Any> parseList(arr: JSONArray?, parser: (JSONObject) -> T?): MutableList<T> =
        (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            runCatching { parser(arr!!.getJSONObject(i)) }.getOrNull()
        }.toMutableList()

    /** Sorts meetings by start, then by share id. */
    fun sortMeetings(items: ArrayList<CalendarEvent>): List<CalendarEvent> =
        items.sortedWith(
            compareBy<CalendarEvent>(CalendarEvent::startSort, CalendarEvent::shareId)
        )

    /** [toJsonArray] for any list, as the stored-plan writer maps its rows. */
    fun toJsonArray(jsonList: List<JSONObject>): JSONArray = toJsonArray(ArrayList(jsonList))

    fun toJsonArray(jsonList: ArrayList<JSONObject>): JSONArray {
        val jsonArray = JSONArray()
        for (json in jsonList) {
            jsonArray.put(json)
        }
        return jsonArray
    }

    /** Groups meetings by each of their dates in [today, today + numberOfDays). */
    fun groupMeetingsByDate(
        meetings: List<CalendarEvent>,
        info: DeadlineCalendar,
        today: LocalDate,
        numberOfDays: Int
    ): ArrayList<DeadlineGroup> {
        // The end date is exclusive. Starting Monday with numberOfDays 7 covers Monday through
        // Sunday; 0 or a negative value yields no groups.
        val end = today.plusDays(numberOfDays.toLong())
        // The TreeMap keeps the groups in ascending date order.
        val byDate = TreeMap<LocalDate, MutableList<CalendarEvent>>()
        for (c in meetings) {
            // A meeting spanning several dates is added under each date that falls inside the
            // window.
            for (d in c.expandDates(info)) {
                if (d.isBefore(today) || !d.isBefore(end)) continue
                byDate.getOrPut(d) { mutableListOf() }.add(c)
            }
        }
        return byDate.mapTo(ArrayList(byDate.size)) { (d, list) ->
            DeadlineGroup(d, list.sortedWith(compareBy<CalendarEvent> {
                // Within a day: needsAction first, then tentative or changeRequired, then any
                // other state, with declined last. Ties are broken by startSort.
                when (it.state) {
                    "needsAction"                -> 0
                    "tentative", "changeRequired" -> 1
                    "declined"                   -> 3
                    else                          -> 2
                }
            }.thenBy { it.startSort }))
        }
    }
}
