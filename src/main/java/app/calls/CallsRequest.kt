package app.calls

import app.activity2.LeadRow
import app.capture.model.OdooClient
import org.json.JSONArray

/**
 * An Odoo call on one quiet-list record, run by QuietScreen.runRecordAction. Kind 7 archives the
 * record (action_archive on its own model).
 */
class CallsRequest(val kind: Int) : (OdooClient, LeadRow) -> Any? {

    override fun invoke(client: OdooClient, row: LeadRow): Any? =
        client.call(row.model, "action_archive", JSONArray().put(JSONArray().put(row.id)), write = true)
}
