/*
 * Fetches the list of companies a connected Odoo user can read and keeps the shared company state
 * in step with it. `refresh` decides whether a fetch is needed and queues one job on a single
 * background thread, guarded by the `refreshing` flag. `fetchCompanies` does the work
 * synchronously: it resolves an account key, asks `CompanyRepository` for the profile, stores the
 * profile and its diagnostics in `CompanyContext.activeState`, and on failure records an error and
 * diagnostics instead. `reset` clears that state and deletes the saved company files.
 */
package app.company

import android.content.Context
import app.calls.NamedThreadFactory
import app.capture.model.ApiException
import app.capture.model.OdooConnectionManager
import app.ui3.DispatchRunnable
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives the company-list fetch on a single background thread, holds the in-flight flag and
 * briefly caches the resolved account key.
 *
 * `fetchCompanies()` runs synchronously and records its user-visible outcome in the diagnostics.
 */
public object CompanyRefresher {
    /**
     * `refresh` and `fetchCompanies` both return early while this is null.
     */
    @Volatile internal var service: OdooConnectionManager? = null
    @Volatile internal var context: Context? = null
    /**
     * Having one worker thread means queued refresh jobs run one after another, never at the same
     * time.
     */
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(13))
    /**
     * `refresh` queues a job only when it flips this from false to true, so calls made while one
     * is in flight are dropped.
     */
    internal val refreshing = AtomicBoolean(false)
    @Volatile public var lastError: String = ""
        private set
    // Account key (base|database|uid) with the time it was resolved, reused for one second.
    @Volatile internal var cachedKey: Pair<Long, String?>? = null

    public fun cacheKey(): String? {
        val now = System.currentTimeMillis()
        cachedKey?.let { (at, key) -> if (now - at < 1000L) return key }
        val key = try {
            val svc = service
            val conn = svc?.getConnection()
            if (svc != null && svc.isConnected() && conn != null && conn.pinnedUid > 0) {
                val database = conn.pinnedDb.ifEmpty { conn.db }
                "${conn.baseUrl.trimEnd('/')}|$database|${conn.pinnedUid}"
            } else {
                null
            }
        } catch (expected: Throwable) {
            null
        }
        cachedKey = now to key
        return key
    }

    /**
     * The state is cleared under its lock, but the store directory is deleted and listeners are
     * notified after the lock is released. Deletion failures are swallowed.
     */
    public fun reset() {
        val state = CompanyContext.activeState
        if (state != null) {
            synchronized(state.lock) {
                state.profile = null
                state.selection = CompanySelection()
                state.accountKey = null
                state.stale = false
                state.diagnostics = null
            }
            val store = state.store
            runCatching { store.directory.deleteRecursively() }
            state.notifyListeners()
        }
        val ctx = context
        if (ctx != null) {
            val filesDir = ctx.filesDir
            if (filesDir != null) {
                val file = File(filesDir, "company")
                runCatching { file.deleteRecursively() }
            }
        }
    }

    public fun refresh(force: Boolean = false, callback: ((Result<CompanyProfile>) -> Unit)? = null) {
        val state = CompanyContext.activeState ?: return
        if (service == null) return
        // Without `force`, a profile that is not stale is kept while its age is at most 21,600,000
        // ms: fetched at 0, a clock of 21,600,000 skips the fetch and 21,600,001 fetches.
        if (!force) {
            state.loadAccount()
            val fresh = state.profile
            // A profile that is not stale stays valid for six hours.
            if (fresh != null && !state.stale && (state.clock() as Number).toLong() - fresh.fetchedAt <= 21_600_000L) {
                return
            }
        }
        if (!refreshing.compareAndSet(false, true)) return
        executor.execute(DispatchRunnable(7, callback))
    }

    /** Fetch now (sync). Returns the profile or a failure; also records the diagnostics. */
    @JvmName("fetchCompanies")
    public fun fetchCompanies(): Result<CompanyProfile> {
        val svc = service ?: return Result.failure(IllegalStateException("not started"))
        val state = CompanyContext.activeState ?: return Result.failure(IllegalStateException("not started"))
        val now = System.currentTimeMillis()
        val key = cacheKey()
        if (key == null) {
            lastError = "Odoo is not connected on this phone."
            state.loadAccount()
            // When a saved profile exists, its diagnostics are left untouched and only the failure
            // is returned.
            if (state.profile == null) {
                state.setDiagnostics(CompanyDiag(now, "", 0, emptyList(), true, lastError,
                    false,
                    "Log in to Odoo first (Home > Connect), then tap Refresh."))
            }
            return Result.failure(ApiException(
                "NOT_CONNECTED",
                "Odoo is not connected on this phone.",
                retryable = false,
            ))
        }
        return try {
            // The loader reads the connection's current company id and company ids only when it is
            // invoked.
            val (fetched, diag) = CompanyRepository.resolveCompanies(
                svc.getClient(), key, now, SavedCompaniesLoader { svc.getConnection()?.let { c -> IdInfoList(c.currentCompanyId, c.companyIds) } },
            )
            if (fetched == null) {
                // No profile: report the recorded error, or a generic denial when it is blank.
                val reason = diag.error.takeUnless { it.isNullOrBlank() }
                    ?: "Odoo did not let the app read your company list."
                throw ApiException("ACCESS_DENIED", reason, retryable = false)
            }
            // Persist a company cache for multi-company accounts only; failures are ignored.
            if (fetched.hasMultipleCompanies()) {
                val c = service
                val ctx = context
                if (c != null && ctx != null) {
                    runCatching {
                        CompanySupport.migrateCompanyData(ctx.applicationContext, c, key, fetched)
                    }
                }
            }
            // The profile is set before the diagnostics that describe its fetch.
            state.setProfile(fetched)
            state.setDiagnostics(diag)
            lastError = ""
            Result.success(fetched)
        } catch (failure: Exception) {
            // An `ApiException` with a non-blank message keeps that message. Otherwise the
            // exception's own message is used, or its class name when there is none.
            val message = (failure as? ApiException)?.message
                ?.takeUnless { it.isBlank() }
                ?: failure.message
                ?: failure.javaClass.simpleName
            lastError = message
            state.loadAccount()
            val prior = state.diagnostics
            // Reports from the previous diagnostics are carried into the failure diagnostics.
            val reports = prior?.reports ?: emptyList()
            state.loadAccount()
            // Whether a saved profile survives decides which hint is shown to the user.
            val keptPrevious = state.profile != null
            state.setDiagnostics(CompanyDiag(
                now, "", 0, reports,
                true,
                message,
                false,
                if (keptPrevious) {
                    "The list shown is the one saved earlier."
                } else {
                    "Check the connection, then tap Refresh."
                },
            ))
            Result.failure(failure)
        }
    }
}
