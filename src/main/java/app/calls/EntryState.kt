package app.calls

import app.company.CompanyContext

/** A company's name for the caller lookup (LookupHandler, kind 2): its display name, "" when unknown. */
class EntryState(val kind: Int) : (Int) -> String {
    override fun invoke(id: Int): String = CompanyContext.activeCompanies?.displayName(id) ?: ""
}
