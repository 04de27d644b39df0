package app.dispatch

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.ActionMode
import android.view.Menu
import app.calls.CallLookup
import app.calls.DeferredCall
import app.calls.SearchListener
import app.capture.model.IdNameRecord
import app.odoo.sync.ActionResult
import app.odoo.sync.AgendaItem
import app.rules.ConfigParser
import app.domain.ModelCalls as NameSearch
import app.ui.DeclaredInput
import app.ui.DuplicateCheckPanel
import app.ui.FieldState
import app.ui.FormCallbacks
import app.ui.FormSource
import app.ui.ScreenBinding
import app.ui.SearchController
import common.ComponentInit
import common.ExecutorState
import androidx.appcompat.view.ActionMode as SupportActionMode
import androidx.core.internal.view.SupportMenu as MenuImpl
import androidx.appcompat.view.menu.MenuWrapperICS as MenuWrapper
import guard.CriticalSection
import kotlinx.coroutines.launch
import persistence.EventStore
import persistence.MetadataCollector
import persistence.MetadataEntry
import persistence.StoredEvent
import persistence.TransactionFunction
import shared.LoaderInit
import java.util.HashMap as ArrayMap
import transport.EventContext
import androidx.core.view.ViewCompat as InsetsCompat
import androidx.core.view.ViewCompat as ViewAnimations
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import app.dispatch.OdooHelper2.Companion.runAction

/**
 * The roles of OdooHelper2 that no caller builds or calls yet, moved here verbatim (the auth token
 * clearing, toCallRecord, the grouping by day, the emoji glyph check and delete and the rule-field
 * lists are back in OdooHelper2). These stay: the transport event store's transaction and critical
 * section (guard.CriticalSection, TransactionFunction, EventStore, StoredEvent exist nowhere), the
 * form callbacks and search source (FormSource, FormCallbacks, FormCollector exist nowhere), the
 * action-mode delegate (appcompat z_2 and s_2 exist nowhere), completeAgendaItem (DeferredCall
 * exists nowhere) and the fragment-manager dispatches (fragment b0_2 exists nowhere). Like
 * OdooHelper2, its two slots hold whatever the role needs.
 */
@Suppress("UNCHECKED_CAST")
class OdooHelper3 : CriticalSection, TransactionFunction, FormSource, FormCallbacks {
    @JvmField
    var second: Any? = null

    @JvmField
    var first: Any? = null

    constructor(first: Any?, second: Any?) {
        this.first = first
        this.second = second
    }

    constructor(task: DispatchTask) {
        second = ExecutorState()
        first = task
        LoaderInit.init()
    }

    constructor(collector: FormCollector) {
        second = ExecutorState()
        first = collector
        ComponentInit.init()
    }

    fun onDestroyActionMode(mode: SupportActionMode) {
        val helper = first as AppServices
        (helper.first as ActionMode.Callback).onDestroyActionMode(helper.wrapperFor(mode))
        val delegate = second as androidx.appcompat.app.z_2
        if (delegate.x_3 != null) {
            delegate.m.decorView.removeCallbacks(delegate.y)
        }
        if (delegate.w != null) {
            // A running animation is cancelled before the fade-out starts, and the new animator
            // replaces it.
            delegate.z?.cancel()
            val animator = ViewAnimations.animate(delegate.w)
            animator.alpha(0.0f)
            delegate.z = animator
            animator.setListener(androidx.appcompat.app.s_2(2, this))
        }
        delegate.v = null
        InsetsCompat.requestApplyInsets(delegate.B)
        delegate.H()
    }

    fun onPrepareActionMode(mode: SupportActionMode, menu: Menu): Boolean {
        InsetsCompat.requestApplyInsets((second as androidx.appcompat.app.z_2).B)
        val helper = first as AppServices
        val callback = helper.first as ActionMode.Callback
        val wrappedMode = helper.wrapperFor(mode)
        val menus = helper.fourth as ArrayMap<Any?, Any?>
        // Wrapped menus are kept per native menu, so repeated prepares reuse one wrapper. A new
        // menu must be a MenuImpl.
        var wrappedMenu = menus[menu] as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(helper.second as Context, menu as MenuImpl)
            menus.put(menu, wrappedMenu)
        }
        return callback.onPrepareActionMode(wrappedMode, wrappedMenu)
    }

    override fun snapshot(): FormCollector {
        val collector = second as FormCollector
        val parser = collector.parser as ConfigParser
        val declared = (collector.declared as DeclaredInput).editor.currentText()
        val selected = (collector.binding as ScreenBinding).value() as String
        val panel = collector.panel as DuplicateCheckPanel
        // Read-only fields are left out of the editable keys, but their values are still passed to
        // the parser.
        val editableKeys = (panel.fieldMap as LinkedHashMap<String, FieldState>).filterValues { !it.readOnly }.keys
        val values = (panel.fieldMap as LinkedHashMap<String, FieldState>).mapValues { it.value.input.value }
        return parser.parse(declared, selected, editableKeys, values)
    }

    // Loads the events of one context together with their metadata.
    override fun apply(input: Any?): Any? {
        val store = first as EventStore
        val context = second as EventContext
        val database = input as SQLiteDatabase
        val events = ArrayList<StoredEvent>()
        val contextId = EventStore.contextId(database, context)
        if (contextId != null) {
            // At most loadBatchSize events are loaded for the context. Nothing is loaded when the
            // context has no id.
            EventStore.readCursor(
                database.query(
                    "events",
                    arrayOf(
                        "_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                        "code", "inline"
                    ), "context_id = ?", arrayOf(contextId.toString()), null, null, null,
                    store.config.loadBatchSize.toString()
                ), DispatchTask(store, events, context, 5)
            )
        }
        val metadata = HashMap<Long, Set<MetadataEntry>>()
        val where = StringBuilder("event_id IN (")
        for (index in 0 until events.size) {
            where.append(events[index].id)
            if (index < events.size - 1) {
                where.append(',')
            }
        }
        where.append(')')
        EventStore.readCursor(
            database.query("event_metadata", arrayOf("event_id", "name", "value"), where.toString(), null,
                null, null, null), MetadataCollector(metadata)
        )
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val id = event.id
            // Events without metadata are kept as they are. The others are rebuilt with every
            // metadata entry added.
            if (!metadata.containsKey(id)) {
                continue
            }
            val builder = event.record.toBuilder()
            for (entry in metadata[id]!!) {
                builder.addMetadata(entry.name, entry.value)
            }
            iterator.set(StoredEvent(id, event.context, builder.build()))
        }
        return events
    }

    override fun record(): IdNameRecord = first as IdNameRecord

    override fun applyValues(values: Map<String, Any?>) {
        (first as CallLookup).applyValues(values)
    }

    override fun search(model: String, query: String, filter: String?, listener: SearchListener) {
        val controller = second as SearchController
        // Returns at once. Results reach the listener from the controller's coroutine scope.
        controller.scope.launch {
            controller.runSearch(model, query, filter, listener)
        }
    }

    override fun execute(): Any? {
        val holder = first as DispatchHolder
        val context = second as EventContext
        val store = holder.store as EventStore
        // apply runs inside a store transaction through a new helper holding the store and the
        // context. Its result must be iterable.
        return store.runInTransaction(OdooHelper3(store, context)) as Iterable<*>
    }

    fun dispatchActivityCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        // The parent manager is told first, always with recursive set to true.
        if (parent != null) {
            parent.n().l.dispatchActivityCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchPreAttached(recursive: Boolean) {
        val manager = second as androidx.fragment.app.b0_2
        val host = manager.t.c
        val parent = manager.v
        if (parent != null) {
            parent.n().l.dispatchPreAttached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    override fun label(): String = (first as CallLookup).label()

    fun dispatchCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    override fun isEnabled(): Boolean = ((first as CallLookup).parser as ConfigParser).settings.current().enabled

    fun dispatchDestroyed(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchDestroyed(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchDetached(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchDetached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchPaused(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchPaused(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchAttached(recursive: Boolean) {
        val manager = second as androidx.fragment.app.b0_2
        val host = manager.t.c
        val parent = manager.v
        if (parent != null) {
            parent.n().l.dispatchAttached(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchPreCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchPreCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchResumed(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchResumed(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    override fun values(): Map<String, Any?> = (first as CallLookup).values()

    fun dispatchSaveInstanceState(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchSaveInstanceState(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchStarted(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchStarted(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchStopped(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchStopped(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchViewCreated(recursive: Boolean) {
        val parent = (second as androidx.fragment.app.b0_2).v
        if (parent != null) {
            parent.n().l.dispatchViewCreated(true)
        }
        val iterator = (first as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    companion object {
        @JvmStatic
        fun completeAgendaItem(helper: OdooHelper2, item: AgendaItem, day: LocalDate): ActionResult {
            // The device zone is read on each call, so the completion reflects the zone in force
            // at that moment.
            val zone = ZoneId.systemDefault()
            val inner = helper.second as OdooHelper2
            return runAction(DeferredCall(inner, item, day, zone, 4))
        }

        @JvmStatic
        fun create(): OdooHelper3 = OdooHelper3(FormCollector())
    }
}
