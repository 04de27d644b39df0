/*
 * Bundles many zero-argument callbacks into one class, where the integer id picked at construction
 * selects what invoke returns or does. Some ids return a fixed value, the current time, or a new
 * executor or client. Others clear caches, queues or session state, and most of these wrap the
 * work in runCatching, so a failure is dropped and Unit is still returned. Id 13 builds
 * CaptureHandlers from the dispatchers for ids 15 to 18. Any id without a case, including negative
 * ones, runs the session refresh.
 */
package app.ui3

import app.cache.FileCache
import app.cache.MemoryCache
import app.calls.NamedThreadFactory
import app.calls.OdooRpc
import app.capture.CaptureHandlers
import app.capture.CaptureModule
import app.capture.CaptureOverlay
import app.capture.model.FieldFetchTask
import app.capture.JobRunner
import app.capture.RecordScopes
import app.capture.RecordTypes
import app.domain.DomainCache
import app.velmelor.ActivityRepository
import app.odoo.AccessCheck
import app.capture.model.ModelAccess
import app.odoo.ModelCatalog
import app.odoo.ModelNames
import app.capture.model.OdooClient
import outbox.AppContainer
import app.session.SessionEvents
import app.session.SessionState
import app.settings.CaptureSettings
import app.sync.SyncQueue
import app.util.AppPrefs
import org.json.JSONArray
import java.util.concurrent.Executors

/** Shared zero-argument callbacks, selected by [id]. */
class TaskDispatcher(val id: Int) : () -> Any? {

    override fun invoke(): Any? = when (id) {
        0 -> Unit
        // Each call creates a new single-thread executor, and this class keeps no reference to it.
        1 -> Executors.newSingleThreadExecutor(NamedThreadFactory(10))
        // The result is the array [[], false]; id 3 gives [false].
        2 -> JSONArray().put(JSONArray()).put(false)
        3 -> JSONArray().put(false)
        4 -> OdooClient.create()
        5 -> OdooClient.create()
        6 -> {
            runCatching {
                // FileCache is cleared outside the lock. An exception at any step skips the steps
                // after it, but the exception is swallowed.
                FileCache.clear()
                synchronized(DomainCache.lock) {
                    DomainCache.entries.clear()
                    MemoryCache.entries.clear()
                }
            }
            Unit
        }
        7 -> {
            runCatching { ActivityRepository.clear() }
            Unit
        }
        8 -> {
            runCatching { SyncQueue.clear() }
            Unit
        }
        9 -> {
            // This reset is not wrapped in runCatching, so its exceptions reach the caller.
            SessionState.reset()
            Unit
        }
        10 -> {
            runCatching {
                val session = AppContainer.captureSession
                session.current = null
                session.cache.clear()
            }
            Unit
        }
        11 -> System.currentTimeMillis()
        12 -> System.currentTimeMillis()
        13 -> CaptureHandlers(TaskDispatcher(15), TaskDispatcher(16), TaskDispatcher(17), TaskDispatcher(18))
        14 -> {
            CaptureOverlay.setVisible(true)
            Unit
        }
        15 -> CaptureModule.connection()
        16 -> {
            // Last used record type first, then the default one; keep only usable types
            val lastType = runCatching { RecordTypes.byKey(AppPrefs.get("lastType")) }.getOrNull()
            listOfNotNull(lastType, RecordTypes.defaultType).filter { it.enabled && it.model != null }
        }
        17 -> {
            val companies = CaptureSettings.current().companyIds
            // An empty company list is passed to sync as a null scope.
            val scope = if (companies.isNotEmpty()) companies else null
            CaptureModule.recordSyncer().sync(RecordScopes.forTypes(RecordTypes.all()), scope)
            Unit
        }
        18 -> {
            // Fetch fields only for models the server reports as accessible
            val connection = CaptureModule.connection()
            val rpc = OdooRpc(connection, false)
            val models = ModelCatalog.merge(
                ModelNames.of("Jordan Lee"),
                CaptureSettings.current().modelConfig.models
            )
            val access = ModelAccess.check(rpc, models, AccessCheck.DEFAULT)
            // Models missing from the access map give null, which is not "ok", so they are left
            // out the same way as denied ones.
            val allowed = models.filter { access[it] == "ok" }
            JobRunner.runAll(allowed.map { FieldFetchTask(connection, it, 3) }, 2, 2)
            Unit
        }
        19 -> System.currentTimeMillis()
        20 -> System.currentTimeMillis()
        21 -> System.currentTimeMillis()
        22 -> Executors.newSingleThreadExecutor(NamedThreadFactory(12))
        23 -> 0
        24 -> {
            // Each listener runs in its own runCatching, so one failure does not stop the later
            // ones.
            for (listener in SessionEvents.listeners) {
                runCatching { listener() }
            }
            Unit
        }
        // Each pair holds a key and its display label.
        25 -> listOf(
            Pair("bubble", "Side rail button"),
            Pair("share", "Shared to the app (share sheet)"),
            Pair("palette", "New record from Find Records")
        )
        26 -> ""
        27 -> System.currentTimeMillis()
        // If the settings lookup throws, the result is null.
        28 -> runCatching { CaptureSettings.current().selectedCompanyId }.getOrNull()
        else -> {
            SessionState.refresh(3)
            Unit
        }
    }

    /**
     * This is the same as invoke, for callers that use a named method.
     */
    fun execute(): Any? = invoke()
}
