package app.accounts

import app.capture.model.SessionManager
import app.rpc.OdooConnection

/** The Odoo connection of each account the agenda shows; the signed-in session serves them. */
class ConnectionRegistry {
    fun connectionFor(accountId: String): OdooConnection = OdooConnection(SessionManager.instance.client())
}
