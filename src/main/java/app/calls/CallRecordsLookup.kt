package app.calls

import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.odoo.sync.ContactResolver
import app.odoo.sync.OdooRecordGateway
import app.odoo.sync.RecordKind
import app.odoo.sync.RecordSearcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CallLookupScreen's mode-0 lookup: everything in Odoo for [number], as (RecordKind, records)
 * pairs for the kinds that found any, into the screen's result. A failure leaves its message in
 * errorMessage instead. The screen is refreshed either way.
 */
internal class CallRecordsLookup(
    private val screen: CallLookupScreen,
    private val number: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val snapshot = withContext(Dispatchers.IO) {
                val client = SessionManager.instance.client()
                val searcher = RecordSearcher(OdooRecordGateway(client), { CompanyContext.getCompanyId() },
                    { id -> CompanyContext.activeCompanies?.displayName(id) ?: "" })
                searcher.loadRecords(ContactResolver.resolve(listOf(number), emptyList()), RecordKind.values().toSet(), client.uid)
            }
            screen.result = RecordKind.values().map { it to snapshot.itemsOf(it) }.filterTo(ArrayList()) { it.second.isNotEmpty() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            screen.errorMessage = OdooErrors.describeText(e)
        }
        screen.refresh()
    }
}
