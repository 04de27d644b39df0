package queue

import outbox.AppContainer
import outbox.OutboxFlusher
import outbox.OutboxStore

/** The app's save queue: [saver] keeps the plans, [scheduler] sends them. */
object Services {
    @JvmStatic
    fun saver(): OutboxStore = AppContainer.outboxQueue

    @JvmStatic
    fun scheduler(): OutboxFlusher = AppContainer.outboxSettings
}
