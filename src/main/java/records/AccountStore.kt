package records

import app.capture.model.OdooClient
import app.capture.model.SessionManager

/** The signed-in Odoo account the context toolbar reads with. */
class AccountStore private constructor() {
    /** The account's client (the session's). */
    fun settings(): OdooClient = SessionManager.instance.client()

    companion object {
        @JvmField val shared = AccountStore()
    }
}
