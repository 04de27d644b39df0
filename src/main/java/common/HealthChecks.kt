package common

import app.dispatch.AppServices
import app.dispatch.AppServices2
import app.health.HealthRow
import app.util.DiagnosticsBuilder

/** The phone health check's rows ([DiagnosticsBuilder]'s checks) for the values [services] holds. */
object HealthChecks {
    @JvmStatic
    fun runAll(services: AppServices): List<HealthRow> = with(DiagnosticsBuilder) {
        // The check reads context, device facts, maker quirks and server session in this order.
        AppServices2(services.context, services.store, services.session, services.client).buildChecks()
    }
}
