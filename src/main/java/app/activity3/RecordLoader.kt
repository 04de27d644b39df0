/*
 * Runs as a Task that loads the current user's work and hands the parsed list back through
 * holder.element, returning Unit. A non-zero mode reads mail.activity records with their template
 * names and user time zones. Mode 0 reads project.task, shaping the filter and field list to the
 * fields the server reports for that model. holder is written only at the end of a branch, so it
 * keeps its old value if a read throws.
 */
package app.activity3

import app.activity.optFirstInt
import app.activity.optIntList
import app.session.CurrentUser
import app.task.Task
import outbox.DraftUtils
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class RecordLoader(val holder: Ref.ObjectRef<Any?>, val repository: ActivityRepository, val context: CurrentUser, val mode: Int) : Task {

    override fun run(): Any {
        // Activities assigned to context.uid, at most 300, ordered by deadline with id breaking
        // ties so the order is stable.
        if (mode != 0) {
            val owner = arrayOf<Any>(DraftUtils.jsonArray("user_id", "=", context.uid))
            val filter = DraftUtils.jsonArray(*owner)
            val read = repository.client.searchRead("mail.activity", filter, repository.getActivityFields(), 300, "date_deadline asc, id asc")
            val records = buildList(read.length()) { for (i in 0 until read.length()) add(read.getJSONObject(i)) }
            val names = repository.getMailTemplates(records)
            val users = repository.getUserTimezones(records)
            // Each activity's time zone is looked up by its first user_id; when none is found, an
            // empty string is passed.
            holder.element = buildList(records.size) { for (r in records) add(PlanActivityParser.parseActivity(r, names, users[r.optFirstInt("user_id")] ?: "")) }
            return Unit
        }
        val result = context.uid
        val proxy = repository.client.fieldsGet("project.task")
        val domain = JSONArray()
        // Servers with user_ids (several assignees) match the uid inside that list; otherwise the
        // single user_id must equal it.
        domain.put(if (proxy.has("user_ids")) DraftUtils.jsonArray("user_ids", "in", DraftUtils.jsonArray(result)) else DraftUtils.jsonArray("user_id", "=", result))
        val field = proxy.optJSONObject("state")
        if (field != null) {
            val selection = field.optJSONArray("selection")
            if (selection != null) {
                // Only filter out finished tasks when the state field offers the done stage
                var value = false
                for (i in 0 until selection.length()) {
                    val entry = selection.optJSONArray(i)
                    // Selection entries are [value, label] pairs; only the value is compared.
                    if (entry?.optString(0) == "1_done") {
                        value = true
                        break
                    }
                }
                if (value) domain.put(DraftUtils.jsonArray("state", "not in", DraftUtils.jsonArray("1_done", "1_canceled")))
            }
        }
        // Only fields the server defines are requested, so the hour and subtask fields, or any
        // task field the model lacks, are dropped instead of failing the read.
        val fields = (PlanTask.TASK_FIELD_NAMES + listOf("allocated_hours", "planned_hours", "subtask_count")).filter { proxy.has(it) }
        // At most 200 tasks, ordered by nearest deadline, then higher priority, then id.
        val read = repository.client.searchRead("project.task", domain, fields, 200, "date_deadline asc, priority desc, id asc")
        val records = buildList(read.length()) { for (i in 0 until read.length()) add(read.getJSONObject(i)) }
        // Tag and user names are each fetched in one call over all records' ids; a failed lookup
        // leaves an empty map, and the tasks are still parsed.
        val fields2 = runCatching {
            val ids = ArrayList<Int>()
            for (record in records) ids += record.optIntList("tag_ids")
            repository.getDisplayNames("project.tags", ids)
        }.getOrDefault(emptyMap())
        val result2 = runCatching {
            val ids = ArrayList<Int>()
            for (record in records) ids += record.optIntList("user_ids")
            repository.getDisplayNames("res.users", ids)
        }.getOrDefault(emptyMap())
        holder.element = buildList(records.size) { for (r in records) add(TaskJsonParser.parseTask(r, fields2, result2)) }
        return Unit
    }
}
