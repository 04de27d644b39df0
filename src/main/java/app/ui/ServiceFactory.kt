/*
 * Maps an integer kind to an object or value built on demand. invoke simply calls create, so an
 * instance can be handed anywhere a () -> Any? provider is expected, as kinds 22 and 23 are handed
 * to MyDayController. Several kinds share one result, such as the settings page or the session
 * client. Any kind not listed falls through to the chat queue.
 */
package app.ui

import app.calls.NamedThreadFactory
import app.capture.model.SessionManager
import app.domain2.OdooFormClient
import app.velmelor.ChatQueue
import app.velmelor.LeadQueueConfig
import app.velmelor.MyDayController
import app.velmelor.ActivityRepository
import app.velmelor.PrefsHolder
import app.menu.ErrorMessages
import app.util.AiSettings
import app.util.AppContextHolder
import app.util.ModelHolder
import com.synoria.capture.data.OutboxJobService
import outbox.AppContainer
import outbox.DraftStore
import outbox.PrefStore
import outbox.LambdaDispatcher
import outbox.OutboxFlusher
import outbox.OutboxStore as PlanStore
import outbox.SharedPreferencesStore
import java.io.File
import java.util.concurrent.Executors

class ServiceFactory(val kind: Int) : () -> Any? {

    /**
     * The host argument is ignored; this constructor always yields kind 6.
     */
    constructor(host: CaptureFormPanel) : this(6)

    override fun invoke(): Any? = create()

    companion object {
        /** The current connection's key ("url|login"), as kind 22 builds it (My Day keys its cache by it). */
        @JvmStatic
        fun connKey(): String = ServiceFactory(22).create() as String
    }

    fun create(): Any? = when (kind) {
        0 -> OdooFormClient(SessionManager.client())
        1 -> SessionManager.client()
        2 -> SettingsPage()
        3 -> HelpScreen(1)
        4 -> OdooAccountPage()
        5 -> LeadQueuePage()
        6 -> MyDayPage()
        7 -> PendingSavesView()
        8 -> SessionManager.client()
        9 -> ErrorMessages
        10 -> LeadQueueConfig()
        11 -> System.currentTimeMillis()
        // Every call creates a new single-thread executor, which the caller then owns.
        12 -> Executors.newSingleThreadExecutor(NamedThreadFactory(5))
        13 -> System.currentTimeMillis()
        14 -> SettingsPage()
        15 -> SettingsPage()
        16 -> SettingsPage()
        17 -> SettingsPage()
        18 -> SettingsPage()
        19 -> SettingsPage()
        20 -> {
            val dataDir = AppContainer.storageDir
            val draftsDir = File(dataDir, "drafts")
            DraftStore(draftsDir).also {
                // When drafts are removed, the two callback arguments are forwarded to
                // ActionLambda kind 5.
                it.onDraftsRemoved = { d, rest -> ActionLambda(5, LambdaDispatcher(5))(d, rest) }
            }
        }
        21 -> {
            OutboxFlusher(AppContainer.outboxQueue, AppContainer.sendRunner)
        }
        22 -> AiSettings.getPref("baseUrl") + "|" + AiSettings.getPref("login")
        23 -> SessionManager.client()
        24 -> {
            // The store is cached in ModelHolder and created on first use from "oqc_save". If
            // there is no app context, the exception is caught and the result is null, so the
            // method answers true.
            var prefs: PrefStore? = ModelHolder.store
            if (prefs == null) {
                prefs = runCatching {
                    val appContext = AppContextHolder.context
                        ?: throw IllegalStateException("AppContext not initialised")
                    SharedPreferencesStore(appContext, "oqc_save").also { ModelHolder.store = it }
                }.getOrNull()
            }
            prefs?.getBoolean("background_save", true) ?: true
        }
        25 -> {
            OutboxJobService.schedule(AppContainer.appContext)
            // Scheduling is the only effect; callers receive Unit.
            Unit
        }
        // Kinds 22 and 23 go in as providers, so the controller can fetch the connection key and
        // client on each call.
        26 -> MyDayController(AppContainer.appContext,
            AppContainer.myDayStoreLazy.value as ActivityRepository,
            AppContainer.prefsHolderLazy.value as PrefsHolder,
            ServiceFactory(22),
            ServiceFactory(23))
        27 -> SessionManager.client()
        28 -> {
            val dataDir = AppContainer.storageDir
            val outboxDir = File(dataDir, "outbox")
            PlanStore(outboxDir)
        }
        else -> {
            // Reached for every kind not listed above, including negative kinds.
            val dataDir = AppContainer.storageDir
            val queueDir = File(dataDir, "queue")
            ChatQueue(queueDir)
        }
    }

}
