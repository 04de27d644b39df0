package queue

import outbox.AppContainer
import outbox.OutboxFlusher
import outbox.OutboxJobScheduler

/** Sends the queue later too: the outbox job runs once a network is there. */
object Sync {
    @JvmStatic
    fun schedule(flusher: OutboxFlusher) = OutboxJobScheduler.scheduleJob(AppContainer.appContext)
}
