package app.tasks

import app.api.OdooApiClient
import app.callbacks.ResultCallback
import app.capture.model.CapturePlan
import app.ui.UiAction
import app.ui2.NotificationUi
import outbox.BgCleanup
import outbox.OutboxEntry
import outbox.OutboxStore
import outbox.SendRunner

/**
 * What a panel's save hands its plan to (ActionCoroutine): [handlePlan] saves [plan] through the
 * outbox [queue], with the background [cleanup] to run once it is through, and answers the queued
 * entry, or null when the queue refused it and the panel must let the user try again. [delegate]
 * gets each saved entry (ResultDispatcher). Built once by StoreFactory 5 (AppContainer.resultHandlerLazy).
 */
class ResultHandler(
    private val queue: OutboxStore,
    private val sendRunner: SendRunner,
    private val client: OdooApiClient,
    val onCleanup: (Any?) -> Any?,
    private val onResult: ResultCallback,
    private val uiAction: UiAction,
    private val backgroundSave: () -> Any?,
    private val scheduleSend: () -> Any?,
) {
    lateinit var delegate: NotificationUi

    /** Queues [plan] (in the background when the background-save setting is on) and starts the outbox job that sends it. */
    fun handlePlan(plan: CapturePlan, cleanup: BgCleanup): OutboxEntry? {
        val entry = queue.enqueue(plan, null, "", backgroundSave() as Boolean, cleanup) ?: return null
        scheduleSend()
        return entry
    }
}
