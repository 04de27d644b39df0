package planner

import app.capture.model.OdooClient
import app.tasks2.OdooModels
import app.velmelor.ActivityItem
import app.velmelor.DeadlineCalendar
import app.velmelor.PrefsHolder
import app.velmelor.buildDomain
import app.velmelor.optSecondString
import app.velmelor.optStringOrEmpty
import app.velmelor.queryJson
import app.velmelor.truncate
import org.json.JSONArray

/** My day's open tasks of [uid] up to three days after [day], each with its bucket, into [tasks] and bucket 1 of [buckets]. */
class TaskAgendaLoader(
    private val modules: OdooModels,
    private val uid: Int,
    private val day: DeadlineCalendar,
    private val client: OdooClient,
    @Suppress("UNUSED_PARAMETER") settings: PrefsHolder,
    private val tasks: ArrayList<ActivityItem>,
    private val buckets: Array<ArrayList<ActivityItem>>,
) : () -> Unit {
    override fun invoke() {
        val taskModel = modules.taskModel ?: return
        val domain = buildDomain(uid, day, queryJson(taskModel, client), null).secondary as JSONArray? ?: return
        val rows = client.searchRead(taskModel, domain, listOf("name", "project_id", "date_deadline"), 200, "date_deadline asc, id asc")
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val date = day.parseDate(optStringOrEmpty("date_deadline", r))
            tasks.add(ActivityItem("task", day.bucketOf(date), taskModel, r.getInt("id"),
                truncate(160, optStringOrEmpty("name", r).ifEmpty { "Task" }), truncate(200, optSecondString("project_id", r)),
                date?.toString() ?: "", 0))
        }
        buckets[1].addAll(tasks)
    }
}
