/*
 * Turns app entries, palette records and raw addresses into validated Odoo web URLs and gives them
 * to the host screen, which supplies the context, title bar, coroutine scope and fallback opener.
 * openApp and openRecord each build a URL from the session base URL and menu discovery data, and
 * both end in openUrl, which validates and routes it. Failures are reported through host.setTitle
 * and a false return, not exceptions. Shared objects hold process-wide state: the preferences
 * opened at construction, the lazily created sync helper, the record title cache and the
 * background executor for recent-record writes.
 */
package app.ui

import android.content.Context
import app.dispatch3.Coroutines
import app.calls.NamedThreadFactory
import app.company.CompanyContext
import app.menu.NavStore
import app.dispatch.OdooSyncHelper
import functions.SuspendFunction2
import app.menu.AppEntry
import app.menu.AppMenus
import app.menu.MenuBuilder
import app.menu.ErrorMessages
import app.menu.MenuLabel
import app.menu.UrlUtils
import app.capture.model.SessionManager
import app.form.AppSettings
import app.form.PrefStore
import storage.StoreCallbacks
import app.util.SettingsPrefs
import app.util.UrlRouter
import app.state.StateHolder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AppNavigator(val host: Navigator) {

    private val context: Context get() = host.context

    /**
     * Evaluated on every access, so each read calls ErrorMessages.createHelper again.
     */
    val navStore: NavStore get() = ErrorMessages.createHelper(context)

    /** Holds the session this navigator last heard of (a SessionUpdate). */
    val store = StateHolder(null)

    // Created once and shared by all navigators
    val navRepository: OdooSyncHelper
        get() {
            val context = host.context
            val settings = AppSettings.instance
            val callbacks = StoreCallbacks(4)
            val cached = AppSettings.tracker
            // Double-checked locking: the unlocked read is the fast path, and the second read
            // inside the lock on AppSettings.instance stops two threads that both saw null from
            // each building a helper.
            if (cached == null) {
                synchronized(settings) {
                    var tracker = AppSettings.tracker
                    if (tracker == null) {
                        tracker = OdooSyncHelper(PrefStore(context, "wpf_nav"), callbacks, AppSettings())
                        AppSettings.tracker = tracker
                    }
                    return tracker
                }
            }
            return cached
        }

    init {
        // The shared "settings" preferences are opened only once
        if (!SettingsPrefs.initialized) {
            SettingsPrefs.prefs = context.getSharedPreferences("settings", 0)
            SettingsPrefs.initialized = true
        }
        AppSettings.init(context)
    }

    fun openUrl(url: String): Boolean {
        // A missing or failing session gives an empty base URL instead of an exception, and
        // validation then decides whether the address is usable.
        val currentBaseUrl = runCatching { SessionManager.getSettings().baseUrl }.getOrDefault("")
        val vUrl = UrlUtils.validateUrl(url, currentBaseUrl)
        if (vUrl == null) { host.setTitle("This address cannot be opened."); return false }
        // UrlRouter gets the first chance to handle the address, and the host opens it only when
        // UrlRouter declines. Both paths return true.
        if (UrlRouter.openUrl(context, vUrl)) return true
        host.openUrl(vUrl)
        return true
    }

    fun openApp(app: AppEntry): Boolean {
        val session = SessionManager
        val launcher = AppSettings.settings.launcher

        val baseUrl = runCatching { session.getSettings().baseUrl }.getOrDefault("")
        val navResult = navStore.loadDiscovery()
        val key = app.key
        val backendUri = UrlUtils.normalizeHttpUrl(baseUrl)
        val menuData = MenuBuilder.matchMenuData(navResult)

        // Each kind resolves to a validated URL or null. An unknown kind, or a key missing from
        // its source, also gives null.
        val url: String? = when (app.kind) {
            "detected" -> {
                val menu = menuData?.model?.find { it.key == key }
                if (menu != null) {
                    val menuTitle = menu.label as MenuLabel
                    val url = MenuBuilder.buildMenuUrl(backendUri, menuTitle.menuId, menuTitle.sequence)
                    UrlUtils.validateUrl(url, baseUrl)
                } else null
            }

            "app" -> UrlUtils.validateUrl(MenuBuilder.buildAppUrl(menuData, backendUri, baseUrl, key), baseUrl)

            // A custom entry opens its path, or else searches for its query
            "custom" -> {
                val customDestination = launcher.custom.find { it.key == key }
                if (customDestination != null) {
                    val odooAktText = customDestination.query
                    val payload = customDestination.path
                    // A non-empty path wins over the query. For example, a path of "/web" is
                    // resolved against the base URL, while a path without a leading slash is
                    // validated as given.
                    if (payload.isNotEmpty()) {
                        if (payload.startsWith("/")) {
                            val payloadUrl = UrlUtils.resolveUrl(baseUrl, payload)
                            UrlUtils.validateUrl(payloadUrl, baseUrl)
                        } else {
                            UrlUtils.validateUrl(payload, baseUrl)
                        }
                    } else if (odooAktText.isNotEmpty()) {
                        val searchUrl = UrlUtils.buildSearchUrl(baseUrl, odooAktText)
                        UrlUtils.validateUrl(searchUrl, baseUrl)
                    } else null
                } else null
            }

            "dest" -> {
                val app2 = AppMenus.shortcutsByKey[key]
                if (app2 != null) {
                    val payload = app2.appKey
                    val menuItem = menuData?.source?.get(payload)
                    // Tries the shortcut's action first, passing the owner of the menu found under
                    // its app key. If that gives null, it falls back to the plain app URL for that
                    // key.
                    val appUrl = MenuBuilder.buildActionUrl(backendUri, baseUrl, menuData, app2.action, menuItem?.owner)
                        ?: MenuBuilder.buildAppUrl(menuData, backendUri, baseUrl, payload)
                    UrlUtils.validateUrl(appUrl, baseUrl)
                } else null
            }

            else -> null
        }

        if (url == null) {
            // Reads the base URL again to tell the two failures apart: no connection at all, or an
            // entry whose address could not be built or validated.
            val baseUrlStr = runCatching { session.getSettings().baseUrl }.getOrDefault("")
            if (baseUrlStr.isEmpty()) {
                host.setTitle("Connect Odoo first to open apps.")
                return false
            }
            host.setTitle("\"${app.title}\" has no valid address.")
            return false
        }
        return openUrl(url)
    }

    fun openRecord(
        model: String,
        recordId: Int,
        title: String,
        subtitle: String,
        modelLabel: String,
        companyId: Int
    ): Boolean {
        val baseUrlStr = runCatching { SessionManager.getSettings().baseUrl }.getOrDefault("")
        val destinationUrl = UrlUtils.buildRecordUrl(recordId, baseUrlStr, model)
        // The company scope is added only when a record URL could be built. A null here leads to
        // the connect message.
        val url = destinationUrl?.let { CompanyContext.appendCompanyScope(companyId, it) }
        if (url == null) { host.setTitle("Connect Odoo first to open records."); return false }

        // Writes the shared title cache under its lock, keyed as model:recordId (for example
        // "res.partner:7"), with the title cut to 160 and the subtitle to 200 characters. A blank
        // title leaves any earlier entry unchanged.
        synchronized(CaptureDefaults.lock) {
            if (!title.isBlank()) {
                CaptureDefaults.DEFAULT_CONFIG["$model:$recordId"] =
                    KeyValue(title.take(160), subtitle.take(200))
            }
        }

        val suggestion = ErrorMessages.createSuggestion(model, recordId, title, subtitle, modelLabel)
        if (suggestion != null) {
            // threadCount is read here on the caller's thread. The recording then runs on the
            // shared executor, so the URL opens without waiting for it.
            val threadCount = AppSettings.settings.dispatch.threadCount
            executor.execute { navStore.recordRecentRecord(suggestion, threadCount) }
        }
        return openUrl(url)
    }

    /** The menus store ([navStore]) under the name the shortcut rows' Test reads it by. */
    fun client(): NavStore = navStore
    fun store(): NavStore = navStore

    fun launchTask(callback: (Any?, Any?) -> Any?) {
        // The discovery task runs in the host's coroutine scope with this navigator and the
        // caller's callback. launchTask returns as soon as the task is started.
        Coroutines.launch(host.scope, null, AppsDiscovery(this, callback), 3)
    }

    companion object {
        /**
         * One worker thread shared by every navigator, so queued recent-record writes run one at a
         * time, in the order they were submitted.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(3))
    }
}
