/*
 * Handles a backend response for a batch of stored events, and the same class also works as a
 * builder for component definitions. Three constructors store differently typed values in the same
 * five fields. So run, build and the two properties only work on an instance made by the
 * constructor whose types they cast to.
 */
package app.dispatch

import b1.i_2.Clock as c_2
import app.backend.BackendResponse
import app.capture.model.SessionCookies
import k2.ComponentDef as Component
import app.components.ComponentFactory
import k2.Dependency
import b1.c_2 as ImageConfig
import app.events.NextCallTime
import b1.i_2 as SqliteEventStore
import app.runtime.b_2 as EventContext
import app.tasks.Persistable
import a1.d as OdooHelper
import app.util.Preconditions
import java.util.Collections

class EventCleanupTask : Persistable {
    override fun run(): Any? {
        val panel = context as FormPanel
        val scheduler = panel.holder as OdooHelper
        val eventStoreView = panel.view as ImageConfig
        val response = payload as BackendResponse
        val events = eventStore as Iterable<*>
        val eventContext = callback as EventContext
        val status = response.status
        scheduler.ran(eventContext)
        if (status == 2) {
            val sqlStore = eventStoreView as SqliteEventStore
            // Count one more attempt for the events and drop those tried 16 times or more
            if (events.iterator().hasNext()) {
                // The increment and the cutoff delete run in one transaction, so both apply or
                // neither does; for example, an event with 15 earlier tries reaches 16 here and is
                // removed in the same commit.
                val sql = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SqliteEventStore.toInClause(events)
                val database = sqlStore.a()
                database.beginTransaction()
                try {
                    database.compileStatement(sql).execute()
                    database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
            // Passes attempt + 1, so a task built with attempt 3 hands on 4, together with false,
            // whereas the other branch passes 1 and true.
            scheduler.I(eventContext, attempt + 1, false)
        } else {
            val sqlStore = eventStoreView as SqliteEventStore
            if (events.iterator().hasNext()) {
                val sql = "DELETE FROM events WHERE _id in " + SqliteEventStore.toInClause(events)
                sqlStore.a().compileStatement(sql).execute()
            }
            if (status == 1) {
                // Only status 1 stores a next call time: g() of the panel's clock plus the
                // response's nextRequestMillis, so 1000 plus 60000 gives 61000.
                val nextTime = (panel.clock as c_2).g() + response.nextRequestMillis
                sqlStore.recordNextCallTime(NextCallTime(nextTime, eventContext))
            }
            val database = sqlStore.a()
            database.beginTransaction()
            // Reschedule when events of this context are still stored
            val hasPending = try {
                // A context with no stored id counts as having nothing pending; otherwise
                // moveToNext is true only when the LIMIT 1 query found a row.
                val contextId = SqliteEventStore.findContextId(database, eventContext)
                val result = if (contextId == null) {
                    false
                } else {
                    val cursor = sqlStore.a()
                        .rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", arrayOf(contextId.toString()))
                    try {
                        cursor.moveToNext()
                    } finally {
                        cursor.close()
                    }
                }
                // Reached only if the lookup did not throw; otherwise endTransaction runs without
                // the success mark.
                database.setTransactionSuccessful()
                result
            } finally {
                database.endTransaction()
            }
            if (hasPending) {
                scheduler.I(eventContext, 1, true)
            }
        }
        return null
    }

    private val context: Any
    private val payload: Any
    private var eventStore: Any? = null
    private val callback: Any
    private var attempt: Int = 0
    /**
     * Form used by run: the panel, the response, the event ids, the event context and the number
     * of attempts made so far.
     */
    constructor(context: FormPanel, payload: BackendResponse, eventStore: Iterable<*>, callback: EventContext, attempt: Int) {
        this.context = context
        this.payload = payload
        this.eventStore = eventStore
        this.callback = callback
        this.attempt = attempt
    }
    constructor(context: SessionCookies, attempt: Int, pinnedDb: String, eventStore: () -> Any?, callback: (Any?) -> Any?) {
        this.context = context
        this.attempt = attempt
        this.payload = pinnedDb
        this.eventStore = eventStore
        this.callback = callback
    }
    /**
     * Builder form: context becomes the set of provided interfaces, starting with the given class,
     * payload becomes the dependency set and callback an empty set; every extra interface is
     * null-checked before any of them is added.
     */
    constructor(context: Class<*>, vararg payload: Class<*>) {
        this.context = HashSet<Class<*>>()
        this.payload = HashSet<Dependency>()
        this.attempt = 0
        this.callback = HashSet<Any?>()
        (this.context as HashSet<Class<*>>).add(context)
        for (iface in payload) {
            Preconditions.checkNotNull(iface, "Null interface")
        }
        Collections.addAll(this.context as HashSet<Class<*>>, *payload)
    }
    /**
     * Rejects a dependency on any interface this builder provides, including the constructor's
     * first class; an equal dependency added twice is kept once by the set.
     */
    fun addDependency(dependency: Dependency) {
        val iface = dependency.interfaceClass
        if ((this.context as HashSet<*>).contains(iface)) {
            throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
        }
        (this.payload as HashSet<Dependency>).add(dependency)
    }
    fun build(): Component {
        // eventStore holds the factory and must be non-null; the sets are copied, so addDependency
        // calls after build leave the built component unchanged.
        check(eventStore != null) { "Missing required property: factory." }
        return Component(
            HashSet(this.context as HashSet<*>),
            HashSet(this.payload as HashSet<*>),
            attempt, eventStore as ComponentFactory,
            this.callback as HashSet<*>
        )
    }
    val component: SessionCookies get() = context as SessionCookies
    var factory: (() -> Any?)?
        get() = eventStore as (() -> Any?)?
        set(value) { eventStore = value }

}
