package app.ui

import model.ItemModel

/**
 * A record list bound to a view, as its background loads (SyncContinuation3) see it: the loads
 * still running, the view it is attached to (null once detached), the key and generation of the
 * newest request, the requests queued behind it, and whether binding is locked.
 */
interface ContextManager {
    var pendingLoads: Int
    val attachedView: Any?
    val currentKey: String?
    val queued: MutableCollection<*>
    val loadGeneration: Int
    val locked: Boolean

    /** Reads the records of [model] for [query] and [filter] in [order] with [fields]; [force] skips any cached copy. Runs off the main thread. */
    fun load(model: String, query: String, filter: String, order: String, fields: String, force: Boolean): ItemModel?

    /** Shows [item]; [fresh] when it comes from a completed load. */
    fun bind(item: ItemModel, fresh: Boolean)

    fun refresh()

    companion object {
        /** The contact-lookup state holder, initialised with the app's context. */
        val instance get() = app.odoo.sync.ContextManager

        /** The contact-lookup state holder once [instance] is initialised; fails before. */
        fun current(): app.odoo.sync.ContextManager = instance.also { it.ensureReady() }
    }
}

/** The background body of a load: [manager]'s [ContextManager.load] with these arguments. */
class LoadRecordsTask(
    private val manager: ContextManager,
    private val model: String,
    private val query: String,
    private val filter: String,
    private val order: String,
    private val fields: String,
    private val force: Boolean,
) : suspend (kotlinx.coroutines.CoroutineScope) -> ItemModel? {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): ItemModel? =
        manager.load(model, query, filter, order, fields, force)
}
