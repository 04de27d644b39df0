package task

import app.capture.model.OdooClient
import org.json.JSONArray

/** A task as Odoo stored it: its name, description, stage and assignees. */
class TaskLine(val name: String, val descriptionHtml: String, val stageName: String, val userIds: List<Int>)

/** Reads a project task back from Odoo. */
class TaskReader(private val client: OdooClient) {
    /** Null when the task is not found. A field Odoo leaves empty comes back as false and reads as "". */
    fun read(taskId: Int): TaskLine? {
        val row = client.read("project.task", listOf(taskId), listOf("name", "description", "stage_id", "user_ids"))
            .optJSONObject(0) ?: return null
        val users = row.optJSONArray("user_ids") ?: JSONArray()
        return TaskLine(
            (row.opt("name") as? String).orEmpty(),
            (row.opt("description") as? String).orEmpty(),
            (row.opt("stage_id") as? JSONArray)?.optString(1).orEmpty(),
            (0 until users.length()).map { users.optInt(it) },
        )
    }
}
