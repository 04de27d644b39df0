package outbox

import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.capture.model.SaveHelper
import app.tasks.ResultHandler
import java.util.Collections

/**
 * Sends outbox entries to Odoo one at a time with the client [client] gives; [onSent] is told
 * of each entry that was saved (the "Saved to Odoo" notice); a saved entry's cleanup runs through
 * the ResultHandler's onCleanup (StoreFactory 5's).
 */
class SendRunner(
    val store: OutboxStore,
    private val client: () -> Any?,
    private val onSent: (Any?) -> Any?,
) {
    /** Ids of the entries saved by this runner. */
    val sent: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Ids of the entries being sent right now. */
    val sending: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Saves [entry] with its stored plan. A failure worth trying again later is thrown; one that
     * needs a new login or the user's fix is returned as a [Failure], the latter also marking the
     * entry for the user's attention.
     */
    fun run(entry: OutboxEntry): SendResult {
        sending.add(entry.id)
        try {
            val steps = try {
                SaveHelper.save(client() as OdooClient, store.toPlanSpec(entry), store.plans(entry.id)) {}
            } catch (e: MissingFileException) {
                return needsUser(entry, e.message ?: "")
            } catch (e: ApiException) {
                return when (ErrorClassifier.classifyResult(e)) {
                    ErrorKind.NEEDS_LOGIN -> Failure(SessionFailure(entry, e.message ?: ""))
                    ErrorKind.NEEDS_USER, ErrorKind.NO_ACCESS -> needsUser(entry, e.message ?: "")
                    else -> throw e
                }
            }
            return when (ErrorClassifier.classifyBatch(steps)) {
                ErrorKind.NONE -> {
                    val main = (steps.mainStep ?: steps.steps.firstOrNull())?.value
                    store.find(entry.id)?.let {
                        store.update(it.copy(resultModel = main?.recordModel ?: "", resultId = main?.recordId ?: 0))
                    }
                    sent.add(entry.id)
                    onSent(entry)
                    // The sent entry's draft, queued plan and files go ([BgCleanup]); a job that sends first after a start builds the handler here.
                    entry.cleanup?.let { (AppContainer.resultHandlerLazy.value as ResultHandler).onCleanup(it) }
                    Success
                }
                ErrorKind.NEEDS_LOGIN -> Failure(SessionFailure(entry, steps.saveSummary()))
                ErrorKind.NEEDS_USER, ErrorKind.NO_ACCESS -> needsUser(entry, steps.failedSteps().firstOrNull()?.value?.error?.ifBlank { null } ?: steps.saveSummary())
                ErrorKind.RETRY_LATER -> throw ApiException("NETWORK", steps.saveSummary(), retryable = true)
            }
        } finally {
            sending.remove(entry.id)
        }
    }

    /** Sends each entry of [batch] in turn; a saved one leaves the queue as done. */
    fun send(batch: PendingBatch) {
        for (entry in batch.entries) {
            if (run(entry) is Success) {
                store.find(entry.id)?.let { store.update(it.copy(status = ItemStatus.DONE, completedAt = System.currentTimeMillis())) }
            }
        }
    }

    /** Sends what waits now, through the outbox worker, and returns once it has stopped. */
    suspend fun drainOnce() {
        val flusher = AppContainer.outboxSettings
        flusher.startWorker()
        flusher.job?.join()
    }

    private fun needsUser(entry: OutboxEntry, reason: String): Failure {
        store.find(entry.id)?.let { store.update(it.copy(status = ItemStatus.ATTENTION, lastError = reason.take(300))) }
        return Failure(OutboxFailure(entry, reason))
    }
}
