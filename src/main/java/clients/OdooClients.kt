package clients

import app.capture.model.OdooClient
import app.company.CompanyContext

/** Odoo clients made ready for a read. */
object OdooClients {
    /** [client] scoped to the companies the user has chosen. */
    @JvmStatic
    fun prepare(client: OdooClient): OdooClient = client.also { CompanyContext.applyCompanyContext(it) }

    /** [client] scoped to [companyId], the company a context-toolbar record belongs to. */
    @JvmStatic
    fun forAccount(client: OdooClient, companyId: Int): OdooClient = CompanyContext.applyCompany(client, companyId)
}
