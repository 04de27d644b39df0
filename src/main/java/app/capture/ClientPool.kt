package app.capture

import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.company.CompanyContext

/** The Odoo clients of the signed-in session, one scope a company. */
class ClientPool {
    /** The session's client in [companyId]'s scope (the session's own scope for 0). */
    fun clientFor(companyId: Int): OdooClient = CompanyContext.applyCompany(SessionManager.instance.client(), companyId)
}
