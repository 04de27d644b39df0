package app.dispatch

import app.capture.model.SessionCookies
import k2.ComponentDef as Component
import app.components.ComponentFactory
import k2.Dependency
import app.util.Preconditions
import java.util.Collections

/**
 * Builds a Component from interface and dependency sets. (Applying a backend response to a batch
 * of stored events is EventCleanupTask2's.)
 */
class EventCleanupTask {

    private val context: Any
    private val payload: Any
    private var eventStore: Any? = null
    private val callback: Any
    private var attempt: Int = 0
    constructor(context: SessionCookies, attempt: Int, pinnedDb: String, eventStore: () -> Any?, callback: (Any?) -> Any?) {
        this.context = context
        this.attempt = attempt
        this.payload = pinnedDb
        this.eventStore = eventStore
        this.callback = callback
    }
    /**
     * The first argument and every vararg class go into the set of provided interfaces. Each
     * vararg passes Preconditions.checkNotNull before any of them is added.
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
     * Duplicate dependencies collapse in the HashSet.
     */
    fun addDependency(dependency: Dependency) {
        val iface = dependency.interfaceClass
        if ((this.context as HashSet<*>).contains(iface)) {
            throw IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.")
        }
        (this.payload as HashSet<Dependency>).add(dependency)
    }
    /**
     * The sets are copied, so later addDependency calls do not change a built Component.
     */
    fun build(): Component {
        check(eventStore != null) { "Missing required property: factory." }
        return Component(
            HashSet(this.context as HashSet<*>),
            HashSet(this.payload as HashSet<*>),
            attempt, eventStore as ComponentFactory,
            this.callback as HashSet<*>
        )
    }
    val component: SessionCookies get() = context as SessionCookies
    val factory: (() -> Any?)? get() = eventStore as (() -> Any?)?

}
