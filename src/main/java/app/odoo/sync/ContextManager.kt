package app.odoo.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.capture.model.OdooClient
import app.capture.model.PlanStore
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.session.SessionEvents
import app.ui.ConnectionStore
import app.util.AppContextHolder
import app.util.NameKeys
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import outbox.HistoryStore

/**
 * Holds the contact-lookup state. State changes are posted to the main thread;
 * lookups run on a single worker thread.
 */
object ContextManager {

    val mainHandler = Handler(Looper.getMainLooper())

    /** One worker executor for the contact lookups. */
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "context-worker") }

    /**
     * Safe to add or remove listeners while a publish is iterating.
     */
    val listeners = CopyOnWriteArrayList<(CtxState) -> Unit>()

    lateinit var appCtx: Context
        private set

    lateinit var dir: File
        private set

    lateinit var actions: ActionRegistry
        private set

    @JvmStatic
    lateinit var settings: ConfigStore
        private set

    lateinit var cache: SnapshotCache
        private set

    lateinit var backendCache: BackendCache
        private set

    @Volatile
    var state: CtxState = CtxState()
        private set

    @Volatile
    var eventCounter: Long = 0
        private set

    @Volatile
    private var initialised: Boolean = false
    /** True once init has run. */
    val isReady: Boolean get() = initialised
    /** Fails when init has not run (HostCallCoroutine calls it right after init). */
    fun ensureReady() = check(initialised) { "ContextManager.init has not run" }

    /** Checks that the toolbar is set up and its Odoo session signed in (signing in when it has no uid yet); throws when it cannot. */
    fun ensureSession() {
        ensureReady()
        val client = SessionManager.instance.client()
        if (client.uid == 0) client.login()
    }

    // Replaceable callbacks.
    @Volatile
    var contactHook: () -> Unit = {}

    @Volatile
    var phoneHook: () -> Unit = {}

    @Volatile
    var labelHook: () -> Unit = {}

    /** Publishes a LOADING state while the contact number is read. */
    fun startReading(trigger: ScanTrigger) {
        // Calls made before init are ignored.
        if (!initialised) return
        val seq = synchronized(this) { ++eventCounter }
        publish(CtxState(seq = seq, phase = CallType.LOADING, message = "Reading the contact number…", origin = trigger))
    }
    // Odoo contact-number cache, keyed by normalized caller name.
    private val phoneCache = ConcurrentHashMap<String, Pair<Long, String?>>()
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private const val PHONE_TTL_MS = 10 * 60 * 1000L

    /**
     * The id of the one Odoo partner whose whole name is [name] (case-insensitive), or null when
     * none or several are. Blocking; call off the main thread.
     */
    @Throws(IOException::class)
    fun idFor(name: String): Int? {
        val domain = JSONArray().put(JSONArray().put("name").put("=ilike").put(name.trim()))
        val rows = SessionManager.instance.state.searchRead(
            "res.partner", domain, listOf("name"), 2, null, CompanyContext.allScopeJson()
        )
        return if (rows.length() == 1) rows.getJSONObject(0).optInt("id") else null
    }

    /**
     * Best-effort phone for a caller name from Odoo partners, or null.
     * Blocking; call off the main thread. Cached per name for ten minutes.
     */
    @Throws(IOException::class)
    fun lookupPhone(name: String): String? {
        val key = NameKeys.normalize(name)
        val hit = phoneCache[key]
        // Misses are cached too (the stored phone may be null), so an unknown name is not searched
        // again for ten minutes.
        if (hit != null && System.currentTimeMillis() - hit.first < PHONE_TTL_MS) return hit.second
        val client = SessionManager.instance.state
        // Odoo's "=ilike" is a case-insensitive match on the whole trimmed name, with no wildcards
        // added around it.
        val domain = JSONArray().put(JSONArray().put("name").put("=ilike").put(name.trim()))
        val rows = client.searchRead(
            "res.partner", domain, listOf("name", "phone", "mobile"), 8, null, CompanyContext.allScopeJson()
        )
        val candidates = buildList {
            for (i in 0 until rows.length()) {
                val record = rows.optJSONObject(i)
                val mobile = record?.optString("mobile").orEmpty()
                // Mobile wins over phone. Odoo sends false for empty fields, which optString turns
                // into the text "false", so that text counts as empty.
                val phone = mobile.takeIf { it.isNotBlank() && it != "false" }
                    ?: record?.optString("phone").orEmpty()
                        .takeIf { it.isNotBlank() && it != "false" }
                if (phone != null) add(phone)
            }
        }
        val phone = findSingleMatch(candidates)
        // The entry is stamped when the search finishes, not when it started.
        phoneCache[key] = System.currentTimeMillis() to phone
        return phone
    }

    /** Publishes an ERROR state with an optional fix hint. */
    fun reportError(trigger: ScanTrigger, message: String, fix: String?) {
        if (!initialised) return
        val seq = synchronized(this) { ++eventCounter }
        publish(CtxState(
            seq = seq, phase = CallType.ERROR, message = message,
            at = System.currentTimeMillis(), origin = trigger, fix = fix ?: ""
        ))
    }

    fun init(ctx: Context) {
        synchronized(this) {
            // A second call does nothing, so the listeners below are registered only once.
            if (initialised) return
            // Only the application context is kept, so this object never holds an Activity.
            appCtx = ctx.applicationContext
            if (AppContextHolder.instance == null) {
                AppContextHolder.instance = appCtx.applicationContext
            }
            dir = File(appCtx.filesDir, "context").apply { mkdirs() }

            // Settings are kept per company (settings.c<id>.json) while the company is one of the account's.
            settings = ConfigStore(dir, { CompanyContext.getCompanyId() }, { CompanyContext.activeCompanies?.hasCompany(it) == true })
            CompanyContext.listeners.add { settings.notifyListeners() }
            // A session change clears all cached lookup data.
            SessionEvents.listeners.add { reset() }

            cache = SnapshotCache(
                ConnectionStore(File(dir, "cache.json"), HistoryStore.PLAIN_MODE)
            )

            ContextBackend.instance = ContextBackend(PhoneStore())
            backendCache = BackendCache(cache, ::backend)

            actions = ActionRegistry(
                appCtx,
                PlanStore(File(dir, "plans").apply { mkdirs() }),
            )
            // Set last, so callers that check it see every field above already assigned.
            initialised = true
        }
    }

    /** Backend that [backendCache] reads through. */
    private fun backend(): ContextBackend = ContextBackend.instance!!

    /** Remembered numbers by full name, for names with one number. */
    val exactIndex: Map<String, String>
        get() = backend().index { it }.filterValues { it.size == 1 }.mapValues { it.value.first() }

    /** Remembered numbers by the first two words of a longer name, where those give one number. */
    val twoWordsIndex: Map<String, String>
        get() = backend().index { name -> name.split(' ').filter { it.isNotEmpty() }.takeIf { it.size > 2 }?.take(2)?.joinToString(" ") }
            .filterValues { it.size == 1 }.mapValues { it.value.first() }

    /** Remembered numbers by full name. */
    val severalIndex: Map<String, List<String>>
        get() = backend().index { it }

    /**
     * Publishes the new lookup state and resolves the keys on the worker thread.
     */
    fun lookup(
        keys: ScreenKeys,
        appLabel: String,
        trigger: ScanTrigger,
        pkg: String,
        via: String,
    ) {
        if (!initialised) return
        val token = synchronized(this) { ++eventCounter }

        if (keys.isEmpty) {
            // With no keys, search by name when there is one, the popup did not trigger it and the setting is on.
            val shouldSearch = keys.name.isNotBlank() &&
                trigger != ScanTrigger.POPUP && settings.loadContextSettings().enabled
            publish(CtxState(
                seq = token, phase = CallType.NO_KEYS,
                message = if (shouldSearch) "searching_name" else "",
                appLabel = appLabel, keys = keys, at = System.currentTimeMillis(),
                origin = trigger, packageName = pkg,
            ))
            if (shouldSearch) {
                worker.execute(ContactLookupTask(keys, token, pkg, appLabel, trigger))
            } else {
                synchronized(ScreenSession.lock) {
                    ScreenSession.note = "not run (no name)"
                }
            }
            return
        }

        // Show LOADING at once, keeping the current snapshot if it is for the same keys.
        val cached = state.snapshot?.takeIf { it.keys.toKey() == keys.toKey() }
        publish(CtxState(
            seq = token, phase = CallType.LOADING, keys = keys, snapshot = cached,
            appLabel = appLabel, origin = trigger,
            message = "", at = System.currentTimeMillis(), packageName = pkg, via = via,
        ))

        val stored = settings.loadContextSettings()
        // Partners are always searched, whatever the saved settings hold.
        val enabled = LinkedHashSet(stored.kinds + RecordKind.PARTNER)
        // These triggers bypass the cache and force a fresh read.
        val forceRefresh = trigger == ScanTrigger.PLUS || trigger == ScanTrigger.REFRESH || trigger == ScanTrigger.RAIL
        worker.execute(RefreshLookupTask(keys, token, appLabel, trigger, pkg, via, forceRefresh, enabled))
    }

    /** Re-read the current keys in place. */
    fun refresh() {
        val current = state
        if (current.keys.isEmpty) return
        lookup(current.keys, current.appLabel, ScanTrigger.REFRESH, current.packageName, current.via)
    }

    /**
     * The state changes at once on the calling thread. Listeners run later on the main thread, in
     * posting order, and each gets the state it was posted with.
     */
    fun publish(next: CtxState) {
        state = next
        mainHandler.post { listeners.forEach { it(next) } }
    }

    /**
     * Skips title and generic words, then searches partners and leads by up to two name tokens.
     */
    fun findMatches(name: String, client: OdooClient): List<String> {
        val name = name.trim()
        val skip = TITLE_WORDS
        // Splits on whitespace, "~", "|", "," and ".": "Dr. Jean-Luc Martin" gives Dr, Jean-Luc
        // and Martin. Dr is too short, which leaves [Jean-Luc, Martin].
        val tokens = name.split(Regex("[\\s~|,.]+")).mapNotNull { it.trim().takeIf { t -> t.isNotEmpty() } }
        val strong = tokens.filter { t ->
            t.length > 2 && t.lowercase() !in skip && t.any { ch -> ch.isLetter() }
        }.take(2)
        // With fewer than two tokens, only keep the long ones.
        val terms = if (strong.size < 2) strong.filter { it.length >= 5 } else strong
        if (terms.isEmpty()) return emptyList()
        val partners = searchModel(client, terms, "res.partner", "name", listOf("mobile", "phone"))
        // Leads are searched by contact name and by company name separately. The lists are joined
        // as they are, so a number can appear more than once.
        val leads = searchModel(client, terms, "crm.lead", "contact_name", listOf("phone")) +
            searchModel(client, terms, "crm.lead", "partner_name", listOf("phone"))
        return partners + leads
    }

    /** ANDed ilike of every term on [field]; returns the first non-empty phone field of each row. */
    private fun searchModel(
        client: OdooClient, terms: List<String>,
        model: String, field: String, phoneFields: List<String>,
    ): List<String> = runCatching {
        val domain = JSONArray().apply {
            terms.forEach { put(JSONArray().put(field).put("ilike").put(it)) }
        }
        val rows = client.searchRead(model, domain, phoneFields + "name", 8, null, CompanyContext.allScopeJson())
        buildList {
            for (i in 0 until rows.length()) {
                val r = rows.optJSONObject(i)
                // Fields are tried in the order given, so mobile comes before phone for partners.
                val phone = phoneFields.firstNotNullOfOrNull { r?.optString(it).orEmpty().takeIf { v -> v.isNotBlank() && v != "false" } }
                if (phone != null) add(phone)
            }
        }
    }.getOrElse { emptyList() }

    fun describeSource(s: ContactSource): String = when (s) {
        ContactSource.SAVED_CONTACT -> "From saved contacts"
        ContactSource.REVERSE_LOOKUP -> "Remembered number"
        else -> ""
    }

    /** Clears the lookup caches, the settings and the on-disk context folder, then publishes an empty state. */
    fun reset() {
        phoneCache.clear()
        // Cleanup failures are swallowed, so the counter still goes up and the empty state is
        // still published.
        runCatching {
            if (initialised) {
                synchronized(cache.lock) { cache.entries = arrayListOf(); cache.store.deleteFile() }
                settings.clear()
                ContextBackend.instance?.let { backend ->
                    synchronized(backend) {
                        backend.entries = mutableListOf()
                        backend.source.store.deleteFile()
                    }
                }
            }
            // The folder is deleted even if init never ran, as long as AppContextHolder was set.
            val context = AppContextHolder.instance ?: throw IllegalStateException("AppContext not initialised")
            File(context.filesDir, "context").deleteRecursively() || !File(context.filesDir, "context").exists()
        }.getOrDefault(false)
        // Bump the token so lookups still in flight count as superseded.
        val seq = synchronized(this) { ++eventCounter }
        publish(CtxState(seq = seq))
    }

}
