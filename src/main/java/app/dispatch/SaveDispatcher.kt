package app.dispatch

import app.capture.model.CapturePlan
import app.capture.model.OdooClient
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SaveSteps
import outbox.OutboxStore

/**
 * Where a submitted capture goes: saved to Odoo through [client], or kept in the [outbox] when Odoo
 * cannot take it now. The steps a save completed stay in [plans], so a later send does not repeat them.
 */
class SaveDispatcher(
    private val client: OdooClient,
    private val plans: PlanStore,
    private val outbox: OutboxStore,
) {
    fun save(request: CapturePlan): SaveSteps = SaveHelper.save(client, request, plans) { }

    /** Queues [request] with [message] as its last error; false when the outbox is full. */
    fun enqueue(request: CapturePlan, steps: SaveSteps?, message: String): Boolean =
        outbox.enqueue(request, plans, message, false, null) != null
}
