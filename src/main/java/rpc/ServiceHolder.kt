package rpc

import app.capture.model.OdooClient
import app.capture.model.SessionManager

/** The signed-in Odoo connection for background work: [client] calls it, [account] is the connected account (its server URL). */
object ServiceHolder {
    fun client(): OdooClient = SessionManager.client()

    fun account(): OdooClient = SessionManager.client()
}
