package app.calls

import app.capture.model.OdooClient

/** The user a caller lookup runs as (kind 0): the signed-in Odoo user's id of [client]. */
class ChatSender(val client: OdooClient, val kind: Int) : LookupOptions {
    override fun invoke(): Int = client.uid
}
