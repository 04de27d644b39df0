package app.actions

import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.dispatch.OdooLookup
import app.dispatch.OdooSyncHelper

/** Reads done for a capture's rules through [helper]'s Odoo lookup. Kind 6: the signed-in user ("me"). */
class CaptureTasks(private val kind: Int, private val helper: OdooSyncHelper) : () -> Any? {
    override fun invoke(): Any? {
        val client = (helper.target as OdooLookup).first as OdooClient
        // A client that has not logged in yet authenticates first, as the company read does.
        val uid = if (client.uid > 0) client.uid else client.authenticate()
        val user = client.read("res.users", listOf(uid), listOf("name")).getJSONObject(0)
        return IdNameRecord(uid, user.optString("name"))
    }
}
