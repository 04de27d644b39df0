package app.tasks

import app.odoo.sync.OdooRecordGateway
import app.service.TaskDraft
import org.json.JSONArray
import org.json.JSONObject

/** Creates project tasks. */
object TaskWriter {
    /** Creates [draft] in project [projectId], assigned to user [userId]; returns the task's id. */
    fun create(gateway: OdooRecordGateway, draft: TaskDraft, projectId: Int, userId: Int): Int {
        val values = JSONObject()
            .put("name", draft.name)
            .put("description", draft.description)
            .put("project_id", projectId)
            .put("user_ids", JSONArray().put(JSONArray().put(6).put(0).put(JSONArray().put(userId))))
        if (draft.deadline != null) values.put("date_deadline", draft.deadline.toString())
        return gateway.client.create("project.task", values)
    }
}
