package app.coroutines.context

import app.activity3.ActivityRepository
import app.activity3.AgendaData
import app.capture.model.OdooClient

/**
 * The fetch function of the file-backed PlanCache, which builds it with [kind] 9 and calls it with
 * the connection's client and the fetch time: the day's plan read from Odoo
 * ([ActivityRepository.loadPlan]). No other kind is built.
 */
class CombinedOperation(@JvmField val kind: Int) : (Any?, Long) -> AgendaData {
    override fun invoke(client: Any?, asOf: Long): AgendaData = ActivityRepository(client as OdooClient).loadPlan(asOf)
}
