package app.dispatch

import app.calls.PlanSyncRepository
import app.calls.StorageCallback
import app.capture.model.PlanStore

/** The calls' plan sync: its [parts] in the order they run (first step, plan store, storage callback, last step); [kind] is its role. */
class PlanPipeline(first: PlanSyncRepository, store: PlanStore, callback: StorageCallback, last: PlanSyncRepository, @JvmField val kind: Int) {
    @JvmField val parts: List<Any> = listOf(first, store, callback, last)
}
