package app.company

import java.util.LinkedHashMap

/**
 * Company-scoped cache keys. The active company id is folded into an account's
 * scope key; a company id of 0 or less keeps the plain account scope.
 */
object ScopeHelper {

    /** Store keys whose local data is scoped per company. */
    val SCOPED_STORES = listOf(
        "learned", "lastCreated", "todayCache", "quickFind", "navRecentsFavourites",
        "appsCache", "catalog", "formCache", "contextCache", "insightsCache",
        "drafts", "pendingSaves", "queue", "history",
    )

    /**
     * For example, company 3 and "acct" give "acct|c3"; company 0 gives "acct".
     */
    fun scopeKey(companyId: Int, account: String): String =
        if (companyId > 0) "$account|c$companyId" else account

    /** [account]'s key under [companyId], kept even for 0 ("acct|c0"): the form cache's key before a company was chosen. */
    fun legacyKey(companyId: Int, account: String): String = "$account|c$companyId"

    /** Runs [derive] and stores its result under [key] in [results], or its error message in [errors] instead of throwing. */
    fun runInto(
        results: LinkedHashMap<String, Any?>,
        errors: LinkedHashMap<String, String>,
        key: String,
        derive: () -> Any?,
    ) {
        try {
            results[key] = derive()
        } catch (e: Throwable) {
            // A failed derive leaves no entry in results; a null message falls back to the
            // exception's class name.
            errors[key] = e.message ?: e::class.java.simpleName
        }
    }

    /** Replaces the company suffix of a scope with [companyId]; a scope without a `|c` suffix is returned unchanged. */
    fun withCompanyScope(companyId: Int, scope: String): String {
        // Everything after the first "|c" is replaced, e.g. "acct|c3" with 7 gives "acct|c7".
        val pre = scope.indexOf("|c")
        return if (pre < 0) scope else scope.substring(0, pre) + "|c" + companyId
    }

}
