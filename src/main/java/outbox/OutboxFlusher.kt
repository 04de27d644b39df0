package outbox

import app.capture.model.Mode
import error.Failure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class OutboxFlusher(
    val outbox: PlanStore,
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
                if (head.attempts >= Outbox.MAX_ATTEMPTS) {
                    head.fail("Gave up after ${head.attempts} attempts - check Odoo.")
                    continue // next entry
                }
                head.mark()
                // Bound every send so a hung request cannot block the queue.
                try {
                    // A timeout throws into the catch below and is retried after the backoff; only
                    // Success pops the head.
                    when (val r = withTimeout(timeoutMillis) { runner.run(head) }) {
                        is Success ->{ head.fail("sent"); outbox.pop() }
                        is Failure -> when (r.error) {
                            is AuthRequired -> {
                                // Ending the worker here leaves the entry queued until flush
                                // starts a new worker.
                                head.fail("Reconnect Odoo to send"); return@launch // stop - retry on next connect
                            }
                            else -> {}
                        }
                    }

                } catch (e: Throwable) {
                    // Connection error: keep the entry at head and back off, then retry.
                }
                delay(BACKOFF_MS)
            }
        }
    }
    companion object {

        fun flush(outboxFlusher: OutboxFlusher) {
            outboxFlusher.scope.launch{
                // The state is read inside the coroutine, so flushing while offline does nothing.
                if (AppContainer.connectivity.state.value != Mode.CONNECTED) return@launch
                outboxFlusher.startWorker()
            }
        }
        // Pause between retries.
        private const val BACKOFF_MS = 5_000L
    }

}
