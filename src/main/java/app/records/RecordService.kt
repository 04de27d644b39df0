package app.records

import app.capture.model.OdooClient
import org.json.JSONArray

/** Odoo calls on a record page's activities through [client]. */
class RecordService(private val client: OdooClient) {

    /** Marks the activity [activityId] done (Odoo's "Mark Done"). */
    fun execute(activityId: Int): Any? =
        client.callKw("mail.activity", "action_feedback", JSONArray().put(JSONArray().put(activityId)), write = true)
}
