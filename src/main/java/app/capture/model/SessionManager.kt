package app.capture.model

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import app.calls.AssistActions
import app.calls.AssistUtils
import app.company.AccountSession
import app.company.AccountTasks
import app.company.CompanyContext
import app.company.CompanyRefresher
import app.activity3.PlanUtils
import app.form.PrefStore
import app.odoo.sync.ContextManager
import app.settings.CallSettingsStore
import app.settings2.CaptureHub
import app.util.AppDataCleaner
import app.dispatch.OdooSyncHelper
import app.tasks2.JobStore
import app.ui.CacheManager
import app.ui3.TaskDispatcher
import app.util.AiSettings
import app.util.AppContextHolder
import outbox.HistoryStore as ApiKeyCipher
import outbox.LocalStorageReset
import java.io.File

/**
 * Global (singleton) holder of the one connection manager, created lazily on first use.
 */
object SessionManager {
    @Volatile private var store: OdooConnectionManager? = null
    fun getStore(): OdooConnectionManager { val s = store; if (s != null) return s
        return synchronized(this) { store ?: createStore().also { store = it } } }
    /** This object under the names its callers use. */
    @JvmField val instance: SessionManager = this
    @JvmField val fallbackInstance: SessionManager = this
    @JvmField val current: SessionManager = this
    @JvmField val shared: SessionManager = this

    /** The signed-in client, as LookupHandler and LambdaDispatcher2 ask for it. */
    fun get(): OdooClient = state

    @JvmName("currentState")
    fun getState(): OdooClient = state
    /** Live connection state. */
    val state: OdooClient get() = getStore().getClient()
    fun client(): OdooClient = getStore().getClient()
    fun connection(): OdooClient = client()
    /** The live connection state, as the navigator's session update reads it. */
    fun current(): OdooClient = state
    fun getSettings(): ConnectionStatus = getStore().getConnectionInfo()
    /** The connected server's settings. */
    fun currentServer(): ConnectionStatus = getSettings()
    /** Add a model-update listener. */
    fun addListener(l: (Mode) -> Unit) { getStore().listeners.add(l) }
    /** Stored API key, decrypted from the settings. */
    fun getApiKey(): String = ApiKeyCipher.decrypt(AiSettings.getPref("apiKeyEnc"))
    val isLoggedIn: Boolean get() = getStore().isConnected()
    /**
     * After the company setting changed: record copies read under the old company are dropped and
     * the client's company scopes are applied again.
     */
    fun invalidateSession() {
        CacheManager.instance?.clear()
        CompanyContext.applyCompanyContext(client())
    }
    /** Asked (on the main thread) to start the login again once the cookies are gone. */
    @Volatile var startReloginListener: (() -> Unit)? = null
    /**
     * Forget the login cookies on this device, then ask the UI (on the main thread) to start over.
     * Best-effort: a missing CookieManager is not fatal, so any failure is swallowed.
     */
    fun clearCookies() {
        try {
            // flush() right after removeAllCookies so the blanked cookie store is persisted now.
            val cm = CookieManager.getInstance()
            cm.removeAllCookies(null)
            cm.flush()
        } catch (_: Exception) {
            // Cookie clearing is only a hardening step, so a failure here is ignored.
        }
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            startReloginListener?.invoke()
        }
    }
    /** Returns the client, reconnecting a saved login or starting a connection when idle. */
    fun getReadyStore(): OdooClient {
        val client = getStore().getClient()
        if (client.loginSession != null) {
            client.reconnect(true)
            return client
        }
        if (client.state == 0) client.connect()
        return client
    }
    private fun createStore(): OdooConnectionManager {
        val ctx = AppContextHolder.app ?: error("AppContext not initialised")
        // The settings may be read before any connect() call, so open them here once.
        if (!AiSettings.initialized) {
            AiSettings.prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            AiSettings.initialized = true
        }
        return OdooConnectionManager(OdooSyncHelper(ctx.applicationContext)).apply {
            // Every local-storage category is a small labelled deleter, so they can be run one by one.
            val filesDir = ctx.filesDir
            listOf(
                "saved drafts" to LocalStorageReset(File(filesDir, "wpe"), 0),
                "pending (offline) saves" to LocalStorageReset(File(filesDir, "wpe"), 13),
                "lead queue" to LocalStorageReset(File(filesDir, "wpe"), 14),
                "My day list" to LocalStorageReset(File(filesDir, "wpe"), 15),
                "history" to LocalStorageReset(filesDir, 1),
                "save plans" to LocalStorageReset(filesDir, 2),
                "calendar and Google Tasks logs" to LocalStorageReset(filesDir, 3),
                "open capture (screens and files)" to LocalStorageReset(filesDir, 4),
                "Plan (activities, meetings, links)" to LocalStorageReset(filesDir, 5),
                "phone-call settings and lookups" to LocalStorageReset(filesDir, 6),
                "set-up progress" to LocalStorageReset(filesDir, 7),
                "shortcuts, roles and the list of record types" to LocalStorageReset(filesDir, 8),
                "form and field cache" to LocalStorageReset(filesDir, 9),
                "company list and choices (files)" to LocalStorageReset(filesDir, 10),
                "context panel settings and answers" to LocalStorageReset(filesDir, 11),
                "Insights cards, filters and numbers" to LocalStorageReset(filesDir, 12),
            ).forEach { (label, wipe) -> registerCleaner(label) { wipe() } }
            // The remaining owners wipe memory, preferences or a live binding rather than a file.
            registerCleaner("attachment folder permissions") {
                val resolver = ctx.contentResolver
                for (p in resolver.persistedUriPermissions) resolver.releasePersistableUriPermission(p.uri,
                    (if (p.isReadPermission) Intent.FLAG_GRANT_READ_URI_PERMISSION else 0) or (if (p.isWritePermission) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0))
            }
            registerCleaner("Plan settings") { PlanUtils.clearCache(ctx) }
            registerCleaner("phone-call feature") { CallSettingsStore(File(ctx.filesDir, "calls")).saveSettings { it.copy(enabled = false) } }
            registerCleaner("My day list (memory)") { TaskDispatcher(7)() }
            registerCleaner("record sheet copies (memory and file)") { CacheManager.instance?.clear() }
            registerCleaner("recent records and favourites") { PrefStore(ctx, "wpf_nav").apply { removeKey("nav_recents"); removeKey("nav_favs") } }
            listeners.add { AssistActions(ctx, 7)(it) }
            registerCleaner("form and field cache (memory)") { TaskDispatcher(6)() }
            registerCleaner("shortcuts and roles (memory)") { CaptureHub.reset() }
            registerCleaner("Google Tasks link") {
                PrefStore(ctx, 1).apply { setConnected(false); saveFailure(null); for (k in listOf("account_email", "list_id", "list_title", "lists")) removeKey(k) }
            }
            registerCleaner("smart help (learned defaults, replies, progress, summaries)") { AppDataCleaner.clearAll(ctx) }
            registerCleaner("cached company name and currency") {
                ctx.getSharedPreferences("wpd_smart", Context.MODE_PRIVATE).edit().remove("country").apply()
            }
            registerCleaner("live context (memory)") { ContextManager.reset() }
            registerCleaner("company list and choices") { CompanyRefresher.reset() }
            // Already attached to this manager.
            if (CompanyRefresher.service === this) return@apply
            CompanyRefresher.service = this
            CompanyRefresher.context = ctx.applicationContext
            val companyDir = File(ctx.applicationContext.filesDir, "company")
            val holder = AccountSession(JobStore(companyDir, 1), CompanyRefresher::cacheKey, TaskDispatcher(28))
            // Move the shared session listener from the previous account session to the new one.
            CompanyContext.activeState?.listeners?.remove(CompanyContext.sessionListener)
            CompanyContext.activeState = holder
            holder.listeners.add(CompanyContext.sessionListener)
            AccountTasks.loadTask = { holder.loadAccount() }
            AccountTasks.clearTask = { CompanyRefresher.reset() }
            CompanyContext.companyNameSupplier = { getConnection()?.serverVersion ?: "" }
            // Drop the cached record forms when the company changes.
            CompanyContext.activeCache = { _, _, _ -> TaskDispatcher(6)() }
            listeners.add { ValueMapper(28)(it) }
            CompanyRefresher.refresh()
        }
    }

    /** The signed-in user, as the diagnostics read it; 0 and "" until [identity] ran. */
    @JvmField var userId: Int = 0
    @JvmField var userName: String = ""

    /** Reads the signed-in user's id and name from the server into [userId] and [userName]. */
    fun identity() {
        val info = client().sessionInfo()
        userId = info.uid
        userName = info.name
    }

    /** Reads the records of the record types through the signed-in client. */
    fun recordSyncer(): RecordSyncer = RecordSyncer(client())
}
