package app.odoo

import app.capture.model.OdooClient
import app.capture.model.SessionManager

/** The signed-in Odoo account's clients. */
object OdooAccounts {
    /** The session's client. */
    fun client(): OdooClient = SessionManager.client()

    /** A copy of the session's client of its own, signed in. */
    fun freshClient(): OdooClient = SessionManager.getReadyStore().snapshot()
}
