/*
 * Keeps one account's company state (profile, selection rules, diagnostics) in memory and mirrors
 * it into the JobStore's JSON state under "accounts", keyed by the string prefs returns. Almost
 * every method first calls loadAccount, which swaps in the stored state when that key changes.
 * Mutators then change fields under lock, write back through persistAccount, and call
 * notifyListeners after leaving the lock. resolveSelectedId, getEntries and filterClient derive
 * the working company and scopes from the loaded state. pinnedId is never written to the store.
 */
package app.company

import app.capture.model.OdooClient
import app.tasks2.JobStore
import app.ui3.TaskDispatcher
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class AccountSession(
        val store: JobStore,
        private val prefs: () -> Any?,
        private val fallbackClock: TaskDispatcher,
) {
    /**
     * persistAccount reads this as a Number and stores it as each entry's "t", which the trimming
     * sorts by.
     */
    val clock: () -> Any? = TaskDispatcher(27)
    val lock = Any()

    var accountKey: String? = null
    @set:JvmName("putProfile") var profile: CompanyProfile? = null
    @Volatile var stale = false
    @set:JvmName("putDiagnostics") var diagnostics: CompanyDiag? = null
    var selection = CompanySelection()
    @Volatile @set:JvmName("putPinnedId") var pinnedId = 0
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Loads the current account's profile before it is read (as [hasValidProfile] does). */
    fun checkOpen() = loadAccount()

    fun hasValidProfile(): Boolean {
        loadAccount()
        // False when no profile is loaded.
        return profile?.hasMultipleCompanies() == true
    }

    fun shouldRefetch(): Boolean {
        loadAccount()
        val profile = profile ?: return false
        val selection = selection
        // Example: several companies, first use not done, and defaultId 5 missing from the profile
        // gives true; a defaultId of 0 or below also counts as unset.
        return profile.hasMultipleCompanies() && !selection.firstUseDone && (selection.defaultId <= 0 || !profile.hasCompany(selection.defaultId))
    }

    /**
     * Reloads profile, selection rules and diagnostics from the store when the current
     * account key differs from [accountKey].
     */
    fun loadAccount() {
        val key = prefs() as String?
        synchronized(lock) {
            // accountKey starts null, so a null key on the first call returns here without parsing
            // anything.
            if (key == accountKey) return
            accountKey = key
            // The fields are cleared first, so an account with no stored entry never keeps the
            // previous account's data.
            profile = null
            selection = CompanySelection()
            diagnostics = null
            if (key == null) {
                return
            }
            val cached = store.readState().optJSONObject("accounts")?.optJSONObject(key)
            profile = CompanySupport.parseAccountProfile(cached?.optJSONObject("profile"))
            selection = CompanySupport.parseSelectionRules(cached?.optJSONObject("sel"))
            diagnostics = CompanySupport.parseDiag(cached?.optJSONObject("diag"))
        }
    }

    fun setProfile(p: CompanyProfile) {
        loadAccount()
        synchronized(lock) {
            this.profile = p
            this.stale = false
            var updated = selection.filterBy(p)
            // Runs once per selection: the value from fallbackClock becomes activeId only if
            // activeId is 0 and the profile has that id. Example: activeId 0 and value 7, with 7
            // in the profile, gives activeId 7; the flag is then set either way.
            if (!updated.legacyImported) {
                val suggestedDefaultId = fallbackClock() as Int?
                updated = updated.copy(
                        activeId = if (updated.activeId == 0 && suggestedDefaultId != null && p.hasCompany(suggestedDefaultId)) suggestedDefaultId else updated.activeId,
                        legacyImported = true
                )
            }
            this.selection = updated
            // persistAccount locks again; that is allowed because synchronized locks are
            // reentrant.
            persistAccount()
        }
        notifyListeners()
    }

    fun persistAccount() {
        // Without an account key nothing is written.
        val key = accountKey ?: return
        synchronized(lock) {
            val root = store.readState()
            val accounts = root.optJSONObject("accounts") ?: JSONObject().also { root.put("accounts", it) }

            // The entry is rebuilt each time, so a null profile or diagnostics removes that key
            // from the stored entry.
            val entry = JSONObject()
                    .put("sel", selection.toJson())
                    .put("t", (clock() as Number).toLong())
            profile?.let { entry.put("profile", it.toJson()) }
            diagnostics?.let { entry.put("diag", it.toJson()) }
            accounts.put(key, entry)

            // Only the three most recently saved accounts are kept.
            if (accounts.length() > 3) {
                // Example: four entries with t 10, 20, 30 and 40 give take(1), which removes the
                // t=10 entry. An entry without "t" sorts as 0 and goes first.
                val stale = accounts.keys().asSequence()
                        .sortedBy { accounts.optJSONObject(it)?.optLong("t") ?: 0L }
                        .toList()
                        .take(accounts.length() - 3)
                stale.forEach { accounts.remove(it) }
            }
            // The whole root is written back, so other top-level keys stay as they were read.
            store.writeState(root.toString())
        }
    }

    fun setDiagnostics(value: CompanyDiag) {
        loadAccount()
        synchronized(lock) {
            diagnostics = value
            // With no account key the diagnostics live only in memory.
            if (accountKey != null) {
                persistAccount()
            }
        }
        notifyListeners()
    }

    fun updateSelection(update: (CompanySelection) -> Any?) {
        loadAccount()
        synchronized(lock) {
            // The callback must return a CompanySelection, or this cast throws.
            val updated = update(selection) as CompanySelection
            selection = if (profile != null) updated.filterBy(profile!!) else updated
            persistAccount()
        }
        notifyListeners()
    }

    /** The company the app works in now (see [resolveSelectedId]). */
    fun activeCompanyId(): Int = resolveSelectedId()

    // Pinned id first, then the default and active selection, then the profile's default.
    fun resolveSelectedId(): Int {
        loadAccount()
        val profile = profile ?: return 0
        if (!profile.hasMultipleCompanies()) return 0
        // takeIf drops any candidate the profile lacks. Example: pinned 9 not in the profile and
        // defaultId 3 in it gives 3.
        return listOfNotNull(
                pinnedId.takeIf { profile.hasCompany(it) },
                selection.defaultId.takeIf { profile.hasCompany(it) },
                selection.activeId.takeIf { profile.hasCompany(it) },
                profile.defaultId()
        ).first()
    }

    fun getEntries(s: CompanyScope2): CompanyScope? {
        loadAccount()
        val profile = profile ?: return null
        if (!profile.hasMultipleCompanies()) return null
        val activeId = resolveSelectedId()
        val selection = selection
        if (s == CompanyScope2.DAY) {
            // Day ids not in the profile are dropped. When none remain, the scope falls back to
            // all profile companies. Otherwise the active id is kept if listed, else the first day
            // id: [2,4] with active 3 gives 2.
            val dayIds = selection.dayIds?.filter(profile::hasCompany)?.takeIf(List<*>::isNotEmpty)
                    ?: return CompanyScope(profile.companyIds().filter(profile::hasCompany), activeId)
            return CompanyScope(dayIds, activeId.takeIf(dayIds::contains) ?: dayIds.first())
        }
        // The search list is empty unless searchAcross is set; then it is searchIds, or every
        // company when that is null.
        val searchChoice = if (selection.searchAcross) selection.searchIds ?: profile.companyIds() else emptyList<Int>()
        val searchIds = searchChoice.filter(profile::hasCompany)
        return CompanyScope(searchIds, activeId)
    }

    fun filterClient(client: OdooClient, allowedIds: List<Int>, auth: List<Int>): OdooClient {
        loadAccount()
        val profile = profile
        if (profile == null || !profile.hasMultipleCompanies()) return client
        if (allowedIds.isEmpty()) return client
        val valid = allowedIds.filter(profile::hasCompany)
        if (valid.isEmpty()) return client
        // When no auth id is in the profile, the valid allowed ids serve as auth too.
        val auth = auth.filter(profile::hasCompany).ifEmpty { valid }
        // The same client is returned when its companies and "all" scope already match.
        if (client.companyIds == valid && (client.scopes["all"] ?: emptyList<Any>()) == auth) {
            return client
        }
        return client.withCompanies(valid, auth)
    }

    fun setPinnedId(companyId: Int) {
        loadAccount()
        // Only known, changed ids are applied, and only then are listeners notified.
        if (profile?.hasCompany(companyId) == true && pinnedId != companyId) {
            pinnedId = companyId
            notifyListeners()
        }
    }

    fun selectId(companyId: Int) {
        loadAccount()
        val profile = profile
        if (profile?.hasCompany(companyId) != true) return
        synchronized(lock) {
            // A company is pinned only while a default is set; otherwise the pin is cleared.
            pinnedId = if (selection.defaultId > 0) companyId else 0
            if (selection.activeId != companyId) {
                selection = selection.copy(activeId = companyId)
                persistAccount()
            }
        }
        notifyListeners()
    }

    fun notifyListeners() {
        // Iteration runs over a snapshot, and each listener's exception is swallowed so the rest
        // still run.
        for (c in listeners) {
            try {
                c()
            } catch (_: Exception) {
            }
        }
    }

    // The duplicate warning's company scope (CompanyScopes.current).
    /** The scope matters only with several companies ([hasValidProfile]). */
    fun isEnabled(): Boolean = hasValidProfile()
    fun ensureLoaded() = loadAccount()
    /**
     * Returns the current selection without calling loadAccount.
     */
    val options: CompanySelection get() = selection
}
