package app.calls

import app.capture.model.OdooClient
import app.dispatch.OdooHelper2
import app.odoo.sync.ActionResult
import app.odoo.sync.AgendaItem
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId

/**
 * An agenda item's Odoo call, run later through OdooHelper2.runAction. Kind 4 completes [item], as
 * seen on [day] in [zone]: an activity is marked done (action_feedback); other records are done in
 * Odoo. [helper]'s first slot is the Odoo client.
 */
class DeferredCall(
    private val helper: OdooHelper2,
    private val item: AgendaItem,
    private val day: LocalDate,
    private val zone: ZoneId,
    private val kind: Int,
) : () -> ActionResult {
    override fun invoke(): ActionResult {
        if (item.model != "mail.activity") return ActionResult(false, "Only activities can be marked done here. Open it in Odoo.")
        val client = helper.first as OdooClient
        client.call("mail.activity", "action_feedback", JSONArray().put(JSONArray().put(item.id)), JSONObject().put("feedback", ""), write = true)
        return ActionResult(true, "Done")
    }
}
