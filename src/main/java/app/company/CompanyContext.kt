package app.company

import app.capture.model.CaptureMode2
import app.capture.model.CapturePlan
import app.capture.model.OdooClient
import app.capture.model.SaveHelper
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Active company/scope context: exposes the active [AccountSession] to
 * stateless call sites.
 */
object CompanyContext {
    /**
     * These fields are read without a lock. Each function copies activeState into a local once and
     * works on that snapshot.
     */
    @JvmField @Volatile var activeState: AccountSession? = null
    @JvmField @Volatile var activeCache: AccountCache? = null
    @JvmField val listeners = CopyOnWriteArrayList<()->Unit>()
    /** Added to the active session's listeners: passes its changes on to [listeners]. */
    @JvmField val sessionListener: () -> Unit = { listeners.forEach { it() } }
    @JvmField val defaultProvider: () -> Any? = { null }
    @JvmField @Volatile var valueProvider: () -> Any? = { null }
    @JvmField @Volatile var companyNameSupplier: () -> String = { "" }

    /**
     * One line of Odoo's "Incompatible companies on records" message. Groups: 2 the quoted record
     * name, or 4 its model and 6 its name; 7 the record's company; 8 the field label, 9 the field
     * name, 10 the value that belongs to another company.
     */
    @JvmField val conflictLine = Regex(
        """^-\s*(?:(['"“]([^'"”]*)['"”])|(?:Record\b)?(((?:\w+\.)+\w+)?\(?([\d,\s]*)\)?\s*(\S.*?)?))\s+(?:belongs to|is)\s+company\s+['"“]([^'"”]*)['"”]\s+and\s+['"“]([^'"”]*)['"”]\s+\((\w+):\s*(.*)\)\s+belongs to another company\.?$""",
    )

    /** The signed-in account's companies, or null when none are loaded. */
    /** The ways of starting a capture a company can be fixed to (CompanySignals.shortcutId), with their labels. */
    val shortcuts: Map<String, String> = linkedMapOf("share" to "Shared", "bubble" to "Screen capture", "palette" to "Palette")

    @get:JvmName("activeProfile") val activeCompanies: CompanyProfile? get() = activeState?.let { it.loadAccount(); it.profile }

    /** Active Odoo company id (0 = none selected). Reads the bound session. */
    fun getCompanyId(): Int = activeState?.resolveSelectedId() ?: 0

    /** Active company as a nullable Int - convenience for scope-map builders. */
    fun getCompanyIdOrNull(): Int? = getCompanyId().takeIf { it > 0 }

    /** The selected company id (0 when none), under ActivityPanel's name. */
    fun activeCompanyId(): Int = getCompanyId()

    /** The active account session, or null. */
    val session: AccountSession? get() = activeState

    /** applyCompany under the name ActivityPanel calls. */
    fun apply(client: OdooClient, companyId: Int): OdooClient = applyCompany(client, companyId)

    /** appendCompanyScope under the name BackgroundTask's record link calls. */
    fun withCompany(companyId: Int, url: String): String = appendCompanyScope(companyId, url)

    /**
     * Reads the `cids=` entry of a `;`-separated string (ids separated by `-` or `,`)
     * and applies its FIRST id as the active company.
     */
    fun applyCidsParam(text: String?) {
        // Example: "a=1; cids=3-5" selects company 3. A missing entry, a non-number or an id <= 0
        // leaves the selection unchanged.
        val cidsPart = (text ?: "").split(';')
            .asSequence()
            .map(String::trim)
            .firstOrNull { it.startsWith("cids=") }
        val firstId = cidsPart
            ?.substringAfter('=')
            ?.split('-', ',')
            ?.firstOrNull()
            ?.trim()
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: return
        val s = activeState ?: return
        // Selects only with a valid profile, and only when the id differs from the current one.
        if (s.hasValidProfile() && s.resolveSelectedId() != firstId) {
            s.selectId(firstId)
        }
    }

    /** Applies the active company and the all/day/every scopes on a client. */
    fun applyCompanyContext(client: OdooClient) {
        val s = activeState ?: return
        s.loadAccount()
        val profile = s.profile
        // Without a multi-company profile the client gets no scopes and no allowed ids.
        if (profile == null || !profile.hasMultipleCompanies()) {
            client.scopes = emptyMap()
            client.allowedIds = emptySet()
            return
        }
        // getEntries must return entries here; a null throws.
        val findSetting = s.getEntries(CompanyScope2.FIND)!!
        val daySetting = s.getEntries(CompanyScope2.DAY)!!
        val companyId = findSetting.active
        client.companyIds = if (companyId > 0) listOf(companyId) else emptyList()
        client.scopes =
            mapOf(
                "all" to findSetting.allowedCompanyIds(),
                "day" to daySetting.allowedCompanyIds(),
                "every" to listOf(findSetting.active) + profile.companyIds().filter { it != findSetting.active },
            )
        client.allowedIds = profile.companyIds().toSet()
        client.companyId = findSetting.active
    }

    /** Derives the SAVE client from the plan's company. */
    fun applyPlanCompany(
        client: OdooClient,
        plan: CapturePlan,
    ): OdooClient {
        val s = activeState ?: return client
        s.loadAccount()
        val profile = s.profile?.takeIf { it.hasMultipleCompanies() } ?: return client
        // A plan company that is absent or not in the profile leaves the client unchanged.
        val recordCompanyId = plan.options.expectCompanyId?.takeIf(profile::hasCompany) ?: return client
        val target = listOf(recordCompanyId)
        val allowed = listOf(recordCompanyId) + profile.companyIds().filter { it != recordCompanyId }
        // NEW records are scoped to the record's company alone. Other actions may see every
        // profile company, with the record's company first.
        val scopes = if (SaveHelper.resolveAction(plan) == CaptureMode2.NEW) target else allowed
        return s.filterClient(client, scopes, allowed)
    }

    /** Scopes the client to [companyId] when the profile has that company. */
    fun applyCompany(
        client: OdooClient,
        companyId: Int,
    ): OdooClient {
        val s = activeState ?: return client
        s.loadAccount()
        val profile = s.profile?.takeIf { it.hasMultipleCompanies() } ?: return client
        // Ids <= 0 or ids outside the profile leave the client unchanged.
        if (companyId <= 0 || !profile.hasCompany(companyId)) return client
        val target = listOf(companyId)
        val allowed = listOf(companyId) + profile.companyIds().filter { it != companyId }
        return s.filterClient(client, target, allowed)
    }

    /**
     * Applies the day scope: the client's first company (or the day entry's
     * company) followed by the day entry's allowed companies.
     */
    fun applyDayContext(client: OdooClient): OdooClient {
        val s = activeState ?: return client
        val setting = s.getEntries(CompanyScope2.DAY) ?: return client
        // The client's first positive company wins; otherwise the day entry's company is used.
        val target = client.companyIds.firstOrNull()?.takeIf { it > 0 } ?: setting.active
        val scope =
            (listOf(target) + setting.allowedCompanyIds())
                .distinct()
        return s.filterClient(client, scope, scope)
    }

    /** mco_scope=day context, or null when no company is active. */
    @JvmStatic
    fun dayScopeJson(): JSONObject? {
        if (!isActive()) return null
        return JSONObject().put("mco_scope", "day")
    }

    fun isActive(): Boolean {
        val s = activeState ?: return false
        return s.hasValidProfile()
    }

    /** mco_scope=all context, or null when no company is active. */
    fun allScopeJson(): JSONObject? {
        if (!isActive()) return null
        return JSONObject().put("mco_scope", "all")
    }

    /** Suffix a company id onto a cache key - no-op when no company is active. */
    fun scopedKey(accountKey: String): String {
        val id = getCompanyId()
        // Example: "acct" with company 7 gives "acct|c7". With no company the key is unchanged.
        return if (id > 0) "$accountKey|c$id" else accountKey
    }

    /**
     * Message for a record that was created in another company than the selected
     * one. Blank and "Company #" placeholder names from the profile are not shown.
     */
    fun mismatchMessage(
        selectedCompanyId: Int,
        actualCompanyId: Int,
        actualCompanyName: String,
    ): String {
        val s = activeState
        val profile = s?.let { it.loadAccount(); it.profile }
        // Blank names and "Company #" placeholders leave the selected-company part out entirely.
        val selectedCompanyName =
            profile?.displayName(selectedCompanyId)
                ?.takeIf { it.isNotBlank() && !it.startsWith("Company #") }
                ?.let { " ($it)" }
                .orEmpty()

        // The profile name wins; then the given name; then "another company".
        val safeName =
            profile?.displayName(actualCompanyId)
                ?.takeIf { it.isNotBlank() && !it.startsWith("Company #") }
                ?: actualCompanyName.ifBlank { "another company" }

        return "The record was created in company \"$safeName\" instead of the selected company" +
            "$selectedCompanyName. Open it in Odoo and check its Company field, or switch the company and capture again."
    }

    /** Resolve a company id to its name via the cached company profile. Empty when none loaded. */
    fun getCompanyName(companyId: Int): String {
        val s = activeState
        val profile = s?.let { it.loadAccount(); it.profile }
        return profile?.displayName(companyId).orEmpty()
    }

    /** The multi-company profile, or null when there is none or only one company. */
    fun getActiveCompanies(): CompanyProfile? {
        val s = activeState
        val profile = s?.let { it.loadAccount(); it.profile } ?: return null
        return if (profile.hasMultipleCompanies()) profile else null
    }

    /**
     * Adds [companyId] (or the active company when the profile does not have it)
     * to [url]; [url] stays unchanged without a multi-company profile.
     */
    fun appendCompanyScope(
        companyId: Int,
        url: String,
    ): String {
        val active =
            getActiveCompanies()
                ?: return url
        // An id the profile lacks falls back to the active company. Without a positive id the url
        // stays unchanged.
        val selected = if (active.hasCompany(companyId)) companyId else getCompanyId()
        if (selected <= 0) return url
        val oddoolVersion = companyNameSupplier()
        val format =
            CompanySupport.cidsFormatFor(oddoolVersion)
        return app.company.CompanySupport.appendCidsToUrl(url, listOf(selected), format)
    }
}
