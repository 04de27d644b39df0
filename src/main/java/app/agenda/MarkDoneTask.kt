package app.agenda

import app.capture.model.SessionManager
import app.company.CompanyContext
import app.odoo.sync.ActionResult
import app.odoo.sync.AgendaItem
import org.json.JSONArray
import org.json.JSONObject

/** Marks an agenda activity done in Odoo, in its company ([kind] 0). */
class MarkDoneTask(private val item: AgendaItem, private val kind: Int) : () -> ActionResult {
    override fun invoke(): ActionResult {
        if (item.model != "mail.activity") {
            return ActionResult(false, "Only activities can be marked done here. Open it in Odoo.")
        }
        val client = CompanyContext.applyCompany(SessionManager.instance.client(), item.companyId)
        client.callKw("mail.activity", "action_feedback", JSONArray().put(JSONArray().put(item.id)), JSONObject().put("feedback", ""), true)
        return ActionResult(true, "Done")
    }
}
