package app.calls

import app.company.CompanyContext

/** The company a caller lookup (LookupHandler) compares found records with: kind 0, the active company id. */
class ModelCatalog(val kind: Int) : () -> Int {
    override fun invoke(): Int = CompanyContext.getCompanyId()
}
