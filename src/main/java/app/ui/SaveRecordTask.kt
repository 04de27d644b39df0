package app.ui

import app.capture.model.ApiException
import app.capture.model.CapturePlan
import app.capture.model.ModelInfo
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SaveSteps
import app.capture.model.SourceInfo
import app.dispatch.SaveDispatcher
import kotlinx.coroutines.CoroutineScope
import outbox.ErrorClassifier
import outbox.ErrorKind

/**
 * Saves the "New record" form of [page] to Odoo as the plan [planId] (kept across retries, so a
 * retry resumes the same plan and never creates a duplicate), on the host's client. A failure comes
 * back inside the Result; so does a save that waits in the outbox because Odoo could not be reached.
 */
internal class SaveRecordTask(
    private val host: Navigator,
    private val page: DraftsPage,
    private val planId: String,
    private val type: ModelInfo,
    private val values: Map<*, *>?,
    private val store: PlanStore,
) : suspend (CoroutineScope) -> Result<SaveSteps> {

    override suspend fun invoke(scope: CoroutineScope): Result<SaveSteps> = runCatching {
        @Suppress("UNCHECKED_CAST")
        val plan = CapturePlan(
            planId, type, (values ?: emptyMap<String, Any?>()) as Map<String, Any?>,
            SourceInfo(
                appLabel = page.getTitle(),
                capturedAtMillis = System.currentTimeMillis(),
                capturedBy = "",
                originalText = page.source,
                manual = true,
            ),
            null, null,
        )
        SaveHelper.save(host.client, plan, store) {}.also { steps ->
            // Odoo could not take it now: it waits in the outbox, which sends it once Odoo answers.
            if (ErrorClassifier.classifyBatch(steps) == ErrorKind.RETRY_LATER &&
                SaveDispatcher(host.client, store).enqueue(plan, steps, steps.saveSummary())
            ) throw ApiException("QUEUED", "No connection - saved on the phone and sent when Odoo is reachable.")
        }
    }
}
