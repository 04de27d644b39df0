package services

import app.activity2.LeadRow
import app.capture.model.OdooClient
import org.json.JSONArray

/**
 * An Odoo call on one quiet-list lead, run by QuietScreen.runRecordAction. Kind 7 marks it lost
 * (action_set_lost, as the web client's Lost button does without a reason).
 */
class ActionStep(val kind: Int) : (OdooClient, LeadRow) -> Any? {

    override fun invoke(client: OdooClient, row: LeadRow): Any? =
        client.call(row.model, "action_set_lost", JSONArray().put(JSONArray().put(row.id)), write = true)
}
