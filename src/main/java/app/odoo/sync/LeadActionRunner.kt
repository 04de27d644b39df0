package app.odoo.sync

import app.assist.state.FactMapper
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.dispatch.OdooHelper2
import app.odoo.model.OutcomeKind
import org.json.JSONObject
import outbox.DraftUtils.jsonArray
import outbox.DraftUtils.jsonObject

/** Applies a won, lost, refused, cancelled or restored outcome to an Odoo record. */
internal class LeadActionRunner(
    private val helper: OdooHelper2,
    private val recordId: Int,
    private val model: String,
    private val recordUid: Int,
    private val action: OutcomeKind,
    private val stageId: Int,
    private val feedback: String,
) : () -> ActionResult {
    override fun invoke(): ActionResult {
        val client = (helper.first as FactMapper)(recordId) as OdooClient
        val message = when (action) {
            OutcomeKind.WON -> {
                // Always targets crm.lead, whatever model was given.
                client.callMethod("crm.lead", "action_set_won",
                    jsonArray(jsonArray(recordUid)), JSONObject(), write = true)
                "Marked won"
            }
            OutcomeKind.LOST -> {
                // For LOST, stageId carries the lost reason id. require throws before any server
                // call.
                require(stageId > 0) { "Choose a reason." }
                val fields = client.fieldsOf("crm.lead.lost")
                val values = JSONObject()
                val leadDomain = jsonArray(recordUid)
                val context = jsonObject("active_model" to "crm.lead", "active_id" to recordUid,
                    "active_ids" to leadDomain)
                // Optional wizard fields are only sent when the model has them.
                if (fields.has("lead_ids")) {
                    // The (6, 0, ids) command sets the many2many to exactly this one lead.
                    values.put("lead_ids", jsonArray(
                        jsonArray(6, 0, jsonArray(recordUid))))
                }
                val reasonField = when {
                    // Falls back to lost_reason when the model has no lost_reason_id.
                    !fields.has("lost_reason_id") -> "lost_reason"
                    else -> "lost_reason_id"
                }
                values.put(reasonField, stageId)
                if (feedback.isNotBlank() && fields.has("lost_feedback")) {
                    // & is escaped first so the entities added for < and > are not escaped again.
                    // For example, "a<b\nc" becomes "<p>a&lt;b<br/>c</p>".
                    values.put("lost_feedback", "<p>" + feedback.trim()
                        .replace("&", "&amp;")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")
                        .replace("\n", "<br/>") + "</p>")
                }
                // create returns the new wizard id. Anything not numeric means no wizard was made.
                val wizard = (client.callMethod("crm.lead.lost", "create",
                        jsonArray(values), jsonObject("context" to context), write = true) as? Number)?.toInt()
                    ?: throw ApiException("UNKNOWN", "Odoo did not open its Lost form.")
                // The same context is passed again so the apply step acts on this lead.
                client.callMethod("crm.lead.lost", "action_lost_reason_apply",
                    jsonArray(jsonArray(wizard)), jsonObject("context" to context),
                    write = true)
                "Marked lost"
            }
            OutcomeKind.REFUSED -> {
                require(stageId > 0) { "Choose a reason." }
                val fields = client.fieldsOf("applicant.get.refuse.reason")
                val values = jsonObject("refuse_reason_id" to stageId)
                if (fields.has("applicant_ids")) values.put("applicant_ids",
                    jsonArray(jsonArray(6, 0, jsonArray(recordUid))))
                // Set only when the wizard has the field, so no refusal mail is requested.
                if (fields.has("send_mail")) values.put("send_mail", false)
                val wizard = (client.callMethod("applicant.get.refuse.reason", "create",
                        jsonArray(values), JSONObject(), write = true) as? Number)?.toInt()
                    ?: throw ApiException("UNKNOWN", "Odoo did not open its Refuse form.")
                client.callMethod("applicant.get.refuse.reason", "action_refuse_reason_apply",
                    jsonArray(jsonArray(wizard)), JSONObject(), write = true)
                "Refused"
            }
            OutcomeKind.CANCELED -> {
                // Only cancel when the task state selection offers 1_canceled.
                val selection = client.fieldsOf("project.task").optJSONObject("state")
                    ?.optJSONArray("selection")
                // Each selection item is a [value, label] pair. With no state field, the range is
                // empty and cancelling is refused.
                val canceled = (0 until (selection?.length() ?: 0)).any {
                    selection?.optJSONArray(it)?.optString(0) == "1_canceled"
                }
                if (canceled) {
                    client.execute("project.task", "write",
                        jsonArray(jsonArray(recordUid), jsonObject("state" to "1_canceled")))
                    "Task cancelled"
                } else {
                    throw ApiException("UNSUPPORTED", "This Odoo has no Cancelled state for tasks. Open the task in Odoo.")
                }
            }
            OutcomeKind.REACTIVATED -> {
                // Fall back to writing active when action_unarchive fails, but not after
                // network, timeout, session or access failures.
                try {
                    client.callMethod(model, "action_unarchive", jsonArray(jsonArray(recordUid)),
                        JSONObject(), write = true)
                } catch (original: ApiException) {
                    // These codes are rethrown so the write is not retried. Any other error falls
                    // back to setting active to true.
                    when (original.code) {
                        "NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED", "ACCESS" -> throw original
                        else -> client.execute(model, "write",
                            jsonArray(jsonArray(recordUid), jsonObject("active" to true)))
                    }
                }
                "Restored"
            }
        }
        // Success is always true here. Failures leave as exceptions instead.
        return ActionResult(true, message)
    }
}
