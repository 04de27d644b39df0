package outbox

import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class OutboxFlusher(
    val outbox: OutboxStore,
    val runner: SendRunner,
) {

    val timeoutMillis = 30_000L

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and later flushes.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var job: Job? = null

    val noOpListener = LambdaDispatcher(0)

    @Synchronized
    fun startWorker() {
        val w = job
        // Together with @Synchronized, this keeps a single worker running at a time.
        if (w != null && w.isActive) return
        job = scope.launch {
            while (true) {
                val head = outbox.peek() ?: break // drained
                if (head.attempts >= OutboxStore.MAX_ATTEMPTS) {
                    head.fail("Gave up after ${head.attempts} attempts - check Odoo.")
                    continue // next entry
                }
                head.mark()
                // Bound every send so a hung request cannot block the queue.
                try {
                    // A timeout throws into the catch below and is retried after the backoff; only
                    // Success pops the head.
                    when (val r = withTimeout(timeoutMillis) { runner.run(head) }) {
                        is Success ->{ head.fail("sent"); outbox.pop(head.id) }
                        is Failure -> when (r.error) {
                            is SessionFailure -> {
                                // Ending the worker here leaves the entry queued until flush
                                // starts a new worker.
                                head.fail("Reconnect Odoo to send"); return@launch // stop - retry on next connect
                            }
                            else -> {}
                        }
                    }

                } catch (e: Throwable) {
                    // Connection error: keep the entry at head and back off, then retry.
                    head.fail(e.message ?: e.javaClass.simpleName)
                }
                delay(BACKOFF_MS)
            }
        }
    }
    /** The next entry to send: the first waiting one in queue order that no other send has in use. */
    private fun OutboxStore.peek(): OutboxEntry? = synchronized(lock) { all().firstOrNull { it.status == ItemStatus.WAITING && !pendingById.containsKey(it.id) } }

    /** Takes the sent entry [id] off the queue: it is done. */
    private fun OutboxStore.pop(id: String) {
        find(id)?.let { update(it.copy(status = ItemStatus.DONE, completedAt = System.currentTimeMillis())) }
    }

    /** Counts one more try of this entry; the next one comes after the pause. */
    private fun OutboxEntry.mark() {
        outbox.find(id)?.let { outbox.update(it.copy(attempts = it.attempts + 1, nextAttemptAt = System.currentTimeMillis() + BACKOFF_MS)) }
    }

    /** Records [reason] on this entry; once its tries are used up it needs the user's attention. */
    private fun OutboxEntry.fail(reason: String) {
        val giveUp = attempts >= OutboxStore.MAX_ATTEMPTS
        outbox.find(id)?.let { outbox.update(it.copy(lastError = reason, status = if (giveUp) ItemStatus.ATTENTION else it.status)) }
    }

    /** Sends the queue now when logged in (see [flush]). */
    fun kick() = flush(this)

    companion object {

        fun flush(outboxFlusher: OutboxFlusher) {
            outboxFlusher.scope.launch{
                // The state is read inside the coroutine, so flushing while offline does nothing.
                if (!SessionManager.isLoggedIn) return@launch
                outboxFlusher.startWorker()
            }
        }
        // Pause between retries.
        private const val BACKOFF_MS = 5_000L
    }

}
