package app.filter

import android.content.Context
import app.company.CompanyContext
import app.odoo.sync.ConfigStore
import app.odoo.sync.OdooRecordGateway
import outbox.HistoryStore
import app.capture.model.SessionManager
import app.settings2.CaptureHub
import app.ui.ConnectionStore
import app.util.AppContextHolder
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide holder for the insights dashboard: its config store, its card cache and the
 * load request for the current session.
 */
object InsightsManager {
    /**
     * Kept as the application context, so no activity is held past its lifetime.
     */
    lateinit var appCtx: Context
    var initialized = false
    lateinit var store: ConfigStore
    lateinit var dir: File
    var cache: CardCache? = null
    /**
     * Cleared, together with the card cache, whenever CaptureHub notifies its listeners.
     */
    val entries = ConcurrentHashMap<String, Long>()

    @Volatile
    var refresher: Pair<String, List<CardData>>? = null

    /** The cards the insights screen shows ([getCards]). */
    val cards: List<CardId> @JvmName("currentCards") get() = getCards()

    /** Builds the load request for the current session, scoped to the selected company. */
    fun createQuery(): LoadRequest {
        var client = SessionManager.state
        val allCompanies = store.loadState().allCompanies
        val company = CompanyContext.activeState
        val profile = if (company != null) {
            company.loadAccount()
            company.profile
        } else {
            null
        }
        // 0 means no company is selected.
        val selectedCompanyId = company?.resolveSelectedId() ?: 0
        // Every company of the profile only when it has several and the all-companies flag is
        // saved. Otherwise just the selected one, or an empty list when none is selected.
        val allowedIds = if (profile != null && profile.hasMultipleCompanies() && allCompanies) {
            profile.companyIds()
        } else {
            listOfNotNull(if (selectedCompanyId > 0) selectedCompanyId else null)
        }
        // The client is narrowed only for a multi-company profile with a real selection.
        if (profile != null && profile.hasMultipleCompanies() && selectedCompanyId > 0) {
            client = company!!.filterClient(
                client,
                listOf(selectedCompanyId),
                allowedIds
            )
        }
        // A cold API-key client signs in first, so its user id is known.
        val uid = client.reconnect()
        val gateway = OdooRecordGateway(client, false)
        // Cache scope key. The trailing slash is trimmed so both URL forms share one scope.
        // Example: server S, db "d", uid 7, company 3, all on gives "S|d|7|c3|all".
        var scope =
            client.baseUrl.trimEnd('/') + "|" + client.db + "|" + uid
        if (selectedCompanyId > 0) scope = scope + "|c" + selectedCompanyId
        if (allCompanies) scope += "|all"
        val summaries = OdooSummaryBuilder(gateway, uid) { System.currentTimeMillis() }
        return LoadRequest(
            gateway, uid, scope,
            summaries,
            summaries,
            client.baseUrl, client.serverVersion
        )
    }

    fun getCards(): List<CardId> {
        val s = store
        val roles = getRoles()
        val cards = s.loadState().cards
        // Saved cards win, even when the list is empty. Only null falls back to the preset or role
        // defaults.
        if (cards != null) return cards
        // No saved cards: the preset's cards, else the defaults for the current roles.
        val rs = DashboardRoles.byKey(s.loadState().presetId) ?: DashboardRoles.forRoles(roles)
        return rs.cards
    }

    fun getFilters(): List<FilterSpec> {
        val s = store
        val roles = getRoles()
        val filters = s.loadState().filters
        // Same precedence as getCards: saved filters, else the preset's, else the role defaults.
        if (filters != null) return filters
        val rs = DashboardRoles.byKey(s.loadState().presetId) ?: DashboardRoles.forRoles(roles)
        return rs.filters
    }

    /** Current role set (empty when it cannot be read). */
    fun getRoles() = runCatching { CaptureHub.session.preset.roles }.getOrDefault(emptyList())

    /** Idempotent. */
    @Synchronized
    fun initialize(ctx: Context) {
        // @Synchronized, so concurrent first callers run the setup once.
        if (initialized) return
        appCtx = ctx.applicationContext
        if (AppContextHolder.context == null) {
            AppContextHolder.context = appCtx.applicationContext
        }
        this.dir = File(appCtx.filesDir, "insights").also { it.mkdirs() }
        // One state file per company the account reaches (ServiceFactory(1) = the selected
        // company), as for the context settings.
        this.store = ConfigStore(dir, ServiceFactory(1)) { CompanyContext.activeCompanies?.hasCompany(it) == true }
        // A company change drops the saved dashboard config.
        CompanyContext.listeners.add { store.clear() }
        CaptureHub.listeners.add {
            cache!!.clear()
            entries.clear()
        }
        cache = CardCache(
            ConnectionStore(
                File(dir, "cache.json"),
                HistoryStore.PLAIN_MODE
            )
        )
        initialized = true
    }

    /** Stores [edited] in place of [original] among the quick filters, or adds it when [original] is new. */
    fun saveFilter(original: FilterSpec, edited: FilterSpec) {
        val filters = getFilters()
        val index = filters.indexOf(original)
        val next = if (index < 0) filters + edited else filters.toMutableList().also { it[index] = edited }
        store.updateState { it.copy(filters = next) }
    }

    /** Drops [filter] from the quick filters. */
    fun deleteFilter(filter: FilterSpec) {
        val next = getFilters() - filter
        store.updateState { it.copy(filters = next) }
    }

    /** The dashboard (charts) address for the server at [base] running [version]; null when it has none. */
    @JvmStatic
    fun charts(base: String, version: String): String? = DashboardUrls.dashboardUrl(base, version)
}
