package app.handover

import app.capture.model.IdNameRecord
import app.capture.model.SessionManager
import app.odoo.sync.CtxRecord

/**
 * Hands [state] over to [user] off the main thread, then reports success and the message to
 * [done] on the main thread.
 */
class HandoverWorker(
    private val state: CtxRecord,
    private val user: IdNameRecord,
    private val moveActivities: Boolean,
    private val done: HandoverCallback
) : Runnable {
    override fun run() {
        val outcome = runCatching {
            val client = SessionManager.client()
            OwnerHandover.handOver(
                client, state.model, state.id, user,
                state.assignees.firstOrNull().orEmpty(), client.userName, moveActivities
            )
        }
        val message = outcome.fold({ it.message }, { HandoverViews.errorMessage(it) })
        HandoverViews.mainHandler.post { done(outcome.isSuccess, message) }
    }
}
