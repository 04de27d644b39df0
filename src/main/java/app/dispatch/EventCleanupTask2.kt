package app.dispatch

import androidx.emoji2.text.c_2
import app.backend.BackendResponse
import app.events.ImageConfig
import app.events.NextCallTime
import app.events.SqliteEventStore
import app.runtime.EventContext
import app.tasks.Persistable

/**
 * EventCleanupTask's kind that nothing builds, moved here verbatim from the merged class: run
 * applies a backend response to a batch of stored events.
 */
class EventCleanupTask2 : Persistable {
    override fun run(): Any? {
        val panel = context as FormPanel
        val scheduler = panel.holder as OdooHelper
        val eventStoreView = panel.view as ImageConfig
        val response = payload as BackendResponse
        val events = eventStore as Iterable<*>
        val eventContext = callback as EventContext
        val status = response.status
        // Status 2 keeps the events and retries with attempt + 1. Any other status deletes them.
        if (status == 2) {
            val sqlStore = eventStoreView as SqliteEventStore
            // Count one more attempt for the events and drop those tried 16 times or more
            if (events.iterator().hasNext()) {
                // Increment and purge share one transaction, so an event reaching 16 attempts is
                // removed in the same step.
                val sql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SqliteEventStore.toInClause(events)
                val database = sqlStore.openDatabase()
                database.beginTransaction()
                try {
                    database.compileStatement(sql).execute()
                    database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
            // Rescheduled even when the batch was empty.
            scheduler.scheduleUpload(eventContext, attempt + 1, false)
        } else {
            val sqlStore = eventStoreView as SqliteEventStore
            // No statement runs for an empty batch.
            if (events.iterator().hasNext()) {
                val sql = "DELETE FROM events WHERE _id in " + SqliteEventStore.toInClause(events)
                sqlStore.openDatabase().compileStatement(sql).execute()
            }
            if (status == 1) {
                // For example, g() = 1000 and nextRequestMillis = 60000 give 61000.
                val nextTime = (panel.clock as c_2).g() + response.nextRequestMillis
                sqlStore.recordNextCallTime(NextCallTime(nextTime, eventContext))
            }
            val database = sqlStore.openDatabase()
            database.beginTransaction()
            // Reschedule when events of this context are still stored
            val hasPending = try {
                // With no stored context id there can be no pending events.
                val contextId = SqliteEventStore.findContextId(database, eventContext)
                val result = if (contextId == null) {
                    false
                } else {
                    val cursor = sqlStore.openDatabase()
                        .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", arrayOf(contextId.toString()))
                    try {
                        cursor.moveToNext()
                    } finally {
                        cursor.close()
                    }
                }
                database.setTransactionSuccessful()
                result
            } finally {
                database.endTransaction()
            }
            if (hasPending) {
                // Remaining events start a fresh series at attempt 1.
                scheduler.scheduleUpload(eventContext, 1, true)
            }
        }
        return null
    }

    private val context: Any
    private val payload: Any
    private var eventStore: Any? = null
    private val callback: Any
    private var attempt: Int = 0
    constructor(context: FormPanel, payload: BackendResponse, eventStore: Iterable<*>, callback: EventContext, attempt: Int) {
        this.context = context
        this.payload = payload
        this.eventStore = eventStore
        this.callback = callback
        this.attempt = attempt
    }
}
