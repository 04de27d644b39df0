package app.ui

import app.capture.model.ApiException
import app.capture.model.CaptureMode2
import app.capture.model.CapturePlan
import app.capture.model.OdooErrors
import app.odoo.sync2.OdooAdapter
import outbox.ErrorClassifier
import outbox.ErrorKind

class SyncQueuer(val store: OdooAdapter) {
    /** Hands [plan] to the store for a later retry when its mode allows it and it has no files;
     *  returns [SubmitState.QUEUED] when the store accepted it, else [SubmitState.REFUSED]. */
    fun tryEnqueue(title: String, plan: CapturePlan): SubmitState {
        // Plans with files are never queued, and modes other than AUTO or NEW are refused
        // outright.
        if (!(plan.mode == CaptureMode2.AUTO || plan.mode == CaptureMode2.NEW) || plan.files.isNotEmpty()) return SubmitState.REFUSED
        val r = try {
            Result.success(store.submitPlan(title, plan))
        } catch (e: Exception) {
            Result.failure(e)
        }
        // A thrown submit and a false or null result both end as REFUSED.
        return if (r.getOrNull() == true) SubmitState.QUEUED else SubmitState.REFUSED
    }

    fun classifyError(plan: CapturePlan, e: Exception): PairedHandler {
        val queued = when {
            // Only retry-later API errors are queued, and IN_PROGRESS is excluded even when
            // classified that way.
            e is ApiException && ErrorClassifier.classifyResult(e) == ErrorKind.RETRY_LATER && e.code != "IN_PROGRESS" ->
                tryEnqueue(e.message ?: "", plan)

            else -> SubmitState.NONE
        }
        val message = OdooErrors.describe(e)
        return PairedHandler(message, queued)
    }
}
