package app.dispatch

import app.capture.model.CapturePlan
import app.capture.model.OdooClient
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SaveSteps
import app.odoo.sync2.OdooAdapter
import app.ui.SubmitState
import app.ui.SyncQueuer
import app.util.AppContextHolder
import outbox.OutboxJobScheduler

/**
 * Where a submitted capture goes: saved to Odoo through [client], or kept in the outbox (through
 * [SyncQueuer]) when Odoo cannot take it now. The steps a save completed stay in [plans], so a later send does not repeat them.
 */
class SaveDispatcher(
    private val client: OdooClient,
    private val plans: PlanStore,
) {
    fun save(request: CapturePlan): SaveSteps = SaveHelper.save(client, request, plans) { }

    /** Queues [request] with [message] as its last error, and the outbox job sends it; false when the queue refuses it. */
    fun enqueue(request: CapturePlan, steps: SaveSteps?, message: String): Boolean =
        SyncQueuer(OdooAdapter(plans)).tryEnqueue(message, request) == SubmitState.QUEUED

    /**
     * Sends again what waits for [context]: the outbox job is scheduled, and it runs once the
     * network is up ([attempt] and [force] change nothing there).
     */
    fun schedule(context: app.runtime.b_2, attempt: Int, force: Boolean) = OutboxJobScheduler.scheduleJob(AppContextHolder.context!!)
}
