/*
 * Holds the application context and services that are built lazily on first use, each by a
 * ServiceFactory or StoreFactory given a kind number, with typed getters that cast the built
 * value. init must run before storageDir or any service that needs appContext is used. It takes
 * effect once and then starts a background purge thread.
 */
package outbox

import android.content.Context
import app.velmelor.ActivityRepository
import app.velmelor.ChatQueue
import app.velmelor.PrefsHolder
import app.velmelor.VelmeLor
import app.overlay.DelayedTask
import app.ui.ServiceFactory
import app.util.AppContextHolder
import app.media.AttachVault
import java.io.File

/**
 * App khởi tạo và cấu trúc dữ liệu cho ứng dụng.
 */
object AppContainer {

    lateinit var appContext: Context
    var initialized = false

    @Volatile
    var sharedText: String? = null

    /**
     * Kotlin's default lazy is synchronized, so each service is built at most once, even when
     * several threads read it first.
     */
    val repositoryLazy = lazy(ServiceFactory(20))
    val outboxQueueLazy = lazy(ServiceFactory(28))
    val queuePlansLazy = lazy(ServiceFactory(29))
    val velmeLorLazy = lazy(StoreFactory(0))
    val myDayStoreLazy = lazy(StoreFactory(1))
    /** My day's repository ([myDayStoreLazy]). */
    val myDayRepository: ActivityRepository get() = myDayStoreLazy.value as ActivityRepository
    @JvmField
    val settingsLazy = lazy(StoreFactory(2))
    /** StoreFactory kind 3 builds the one PrefsHolder. */
    @Suppress("UNCHECKED_CAST")
    val prefsHolderLazy = lazy(StoreFactory(3)) as Lazy<PrefsHolder>
    val sendRunnerLazy = lazy(StoreFactory(4))
    val resultHandlerLazy = lazy(StoreFactory(5))
    val outboxSettingsLazy = lazy(ServiceFactory(21))
    val serviceLazy = lazy(ServiceFactory(26))
    val captureSession = CaptureSessionHolder()

    val repository: DraftStore get() = repositoryLazy.value as DraftStore

    val outboxQueue: OutboxStore get() = outboxQueueLazy.value as OutboxStore

    val sendRunner: SendRunner get() = sendRunnerLazy.value as SendRunner

    val outboxSettings: OutboxFlusher get() = outboxSettingsLazy.value as OutboxFlusher

    @JvmStatic
    val queuePlans: ChatQueue get() = queuePlansLazy.value as ChatQueue

    /** The settings store ([settingsLazy]), as the Java jobs reach it. */
    @JvmStatic
    val settings: PrefStore get() = settingsLazy.value as PrefStore
    /** The chat queue ([queuePlans]) under the share dialog's name. */
    @JvmStatic
    fun queue(): ChatQueue = queuePlans

    /** The attachment vault and the draft store, as the diagnostics (DiagnosticsTask) count them. */
    @JvmStatic
    fun attachments(): AttachVault = AttachVault

    @JvmStatic
    fun drafts(): DraftStore = repository

    /** The queue's bulk creator (LeadQueuePage's Create selected): the one VelmeLor. */
    val queuePlanStoreLazy: Lazy<VelmeLor> = lazy { velmeLorLazy.value as VelmeLor }

    /**
     * Each read makes a new File and calls mkdirs again, which has no effect once the folder
     * exists.
     */
    val storageDir: File
        get() = File(appContext.filesDir, "wpe").also { it.mkdirs() }

    /** The on-device store of saves waiting for Odoo ([outboxQueue]), as the calls' lazy supplier asks for it. */
    @JvmStatic
    fun getDatabase(): OutboxStore = outboxQueue
    /** The same store as the editor's plan view reads it. */
    fun getPlanStore(): OutboxStore = outboxQueue

    @JvmStatic
    fun init(ctx: Context) {
        if (initialized) return
        appContext = ctx.applicationContext

        if (AppContextHolder.context == null) {
            AppContextHolder.context = ctx.applicationContext
        }
        AttachVault.init(ctx)
        initialized = true
        // The thread is a daemon at minimum priority, so it does not keep the runtime alive.
        Thread(
            DelayedTask(1),
            "oqc-purge"
        ).apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }
}
