/*
 * Works out which Odoo companies the signed-in user can use, merges the answers into one company
 * profile, and reports what each source returned. resolveCompanies runs three company checks
 * through invokeWithLimit, adds a report per check, and falls back to the companies saved at login
 * only when no check returned ids. It then merges ids and per-company details by source priority,
 * picks a primary company and builds a hint for the UI. recoverableErrorCodes is shared by
 * mapCompanyIds and resolveCompanies to decide which ApiException codes propagate instead of
 * becoming an empty result.
 */
package app.company

import app.calls.CompanyLoadTask
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.capture.model.TaskRunner.invokeWithLimit
import app.company.CompanySupport.addCompanyCheck
import outbox.DraftUtils.jsonArray as intArray
import outbox.DraftUtils.jsonArray

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * CompanyRepository: Reads the companies of the signed-in user from several Odoo sources and merges them.
 */
internal abstract class CompanyRepository {

    companion object {
        // 1. Error codes that are rethrown instead of being treated as an empty result.
        @JvmField
        val recoverableErrorCodes = setOf("NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED")


        // ----------------------------------------------------------------------------------------------

        // 2. Reads company_id for each of the given record ids.
        fun mapCompanyIds(client: OdooClient, model: String, ids: Collection<Int>): Map<Int, Int> {
            // Drops non-positive ids and duplicates, then keeps the first 200 in input order; for
            // example [5, 5, 0, -1, 7] becomes [5, 7].
            val safeIds = ids.filter { it > 0 }.distinct().take(200)
            if (safeIds.isEmpty()) return emptyMap()
            val rows = try {
                val context = JSONObject().put("mco_scope", "every")
                client.execute(
                    model,
                    "read",
                    jsonArray(JSONArray(safeIds)),
                    JSONObject().put("fields", JSONArray(listOf("company_id"))).put("context", context)
                ) as? JSONArray ?: JSONArray()
            } catch (error: ApiException) {
                // Any other ApiException yields an empty map, so callers cannot tell a failed read
                // from a read with no rows.
                if (error.code in recoverableErrorCodes) throw error
                return emptyMap()
            }
            // company_id can arrive as an [id, name] array or a bare number, and anything else
            // maps to 0; a row without an id is stored under key 0, and a repeated id keeps its
            // last value.
            return HashMap<Int, Int>().apply {
                repeat(rows.length()) { index ->
                    rows.optJSONObject(index)?.let { row ->
                        put(row.optInt("id"), when (val value = row.opt("company_id")) {
                            is JSONArray -> value.optInt(0)
                            is Number -> value.toInt()
                            else -> 0
                        })
                    }
                }
            }
        }


        /**
         * Unlike mapCompanyIds, this swallows every ApiException, recoverable codes included, and
         * returns null.
         */
        @Throws(JSONException::class)
        fun loadUserCompany(client: OdooClient, model: String, uid: Int): Pair<Int, String>? = try {
            val rows = client.execute(
                model,
                "read",
                jsonArray(intArray(uid)),
                JSONObject()
                    .put("fields", JSONArray(listOf("company_id")))
                    .put("context", JSONObject().put("mco_scope", "every"))
            ) as? JSONArray
            // Only the array form of company_id is accepted; a bare number or a missing row gives
            // null.
            val value = rows?.optJSONObject(0)?.optJSONArray("company_id")
            value?.let { Pair(it.optInt(0), it.optString(1)) }
        } catch (apiError: ApiException) {
            null
        }

        // 3. Core Entry Point: Refresh companies.
        fun resolveCompanies(
            client: OdooClient,
            account: String,
            fetchedAt: Long,
            job: SavedCompaniesLoader
        ): CompanyFetch {
            if (client.uid == 0) {
                client.ensureSession()
            }
            // 4. Client copy with empty scope lists, used by the users and company checks.
            val readClient = client.withScope(emptyList(), emptyList())

            // 5. Run the company checks, then load the companies saved at login.
            val checks = invokeWithLimit(
                listOf(
                    CompanyLoadTask<IdInfoList>(readClient, 4),
                    CompanyLoadTask<IdInfoList>(client, 5),
                    CompanyLoadTask<IdInfoList>(readClient, 6)
                )
            )
            val uid = readClient.uid
            // The indexes assume the results come back in the order the three tasks were listed.
            val usersCheck = checks[0]
            val sessionCheck = checks[1]
            val companyCheck = checks[2]
            // A failure while loading the saved companies becomes null and does not stop the
            // refresh.
            val savedAtLogin = runCatching { job.load() }.getOrNull()

            // 6. Aggregate results and prepare for UI display.
            val sources = ArrayList<SourceReport>()
            // One report per check is added in fixed order, so the first failed report found later
            // belongs to the earliest failing source.
            addCompanyCheck(sources, "res.users", usersCheck)
            addCompanyCheck(sources, "session info", sessionCheck)
            addCompanyCheck(sources, "res.company", companyCheck)

            // Only successful checks with at least one id take part, in the order res.users,
            // session info, res.company.
            val labelledChecks = listOf(
                Pair("res.users", usersCheck),
                Pair("session info", sessionCheck),
                Pair("res.company", companyCheck)
            ).mapNotNull { (label, check) ->
                check?.getOrNull()?.takeIf { it.ids.isNotEmpty() }
                    ?.let { Pair(label, it) }
            }
            // The saved list is used only when no check produced ids; its report is added with ok
            // set to true.
            val usedSavedFallback = labelledChecks.isEmpty() && savedAtLogin?.ids?.isNotEmpty() == true
            val labelledResponses = if (usedSavedFallback) {
                sources += SourceReport(savedAtLogin!!.ids.size, "saved at login", "", true)
                listOf(Pair("saved at login", savedAtLogin))
            } else labelledChecks
            val store = if (labelledResponses.isEmpty()) {
                // Shows the first non-blank error from a failed report, or a default message when
                // no source reported one.
                val failure = sources.firstOrNull { !it.ok && it.error.isNotBlank() }?.error
                    ?: ""
                val message = failure.ifBlank { "No source returned a company." }
                CompanyFetch(
                    null,
                    diag = CompanyDiag(
                        fetchedAt,
                        "",
                        0,
                        sources,
                        true,
                        message,
                        false,
                        "Check the connection, then tap Refresh."
                    )
                )
            } else {
                // 7. Merge discovered company IDs uniquely, keeping the order in which they were found.
                val ids = labelledResponses.flatMapTo(LinkedHashSet()) { it.second.ids }.toList()
                // True when any source's id set differs from the first; for example {1, 2} and {1}
                // disagree.
                val disagreement = labelledResponses.map { it.second.ids.toSet() }.let { sets ->
                    sets.isNotEmpty() && sets.any { it != sets.first() }
                }

                // 8. Fuse company details (name, sequence, currency...) from different sources.
                val infos = ids.map { id ->
                    val records = listOf("res.company", "session info", "res.users", "saved at login")
                        .mapNotNull { label -> labelledResponses.find { it.first == label }?.second?.infos?.get(id) }
                    // With no detail record for this id, the fallback has an empty name, because
                    // records is empty here.
                    val base = records.firstOrNull() ?: CompanyInfo(id, records.map { it.name }.firstOrNull { !it.isBlank() } ?: "")
                    // Each field comes from the first record, in the priority res.company, session
                    // info, res.users, saved at login, that has a usable value; parentId falls
                    // back to 0 and colorIndex to -1.
                    CompanyInfo(
                        id = base.id,
                        name = records.map { it.name }.firstOrNull { !it.isBlank() } ?: base.name,
                        parentId = records.firstOrNull { it.parentId > 0 }?.parentId ?: 0,
                        sequence = records.firstOrNull { it.sequence != 0 }?.sequence ?: base.sequence,
                        currency = records.firstOrNull { it.currency.isNotBlank() }
                            ?.currency.orEmpty(),
                        currencySymbol = records.firstOrNull { it.currencySymbol.isNotBlank() }
                            ?.currencySymbol.orEmpty(),
                        colorIndex = records.firstOrNull { it.colorIndex >= 0 }
                            ?.colorIndex ?: -1,
                        childIds = records.firstOrNull { it.childIds.isNotEmpty() }
                            ?.childIds ?: base.childIds
                    )
                }
                // res.company's primaryId is never consulted. For example, if users reports 0 and
                // session reports 3, and 3 is in ids, the primary is 3; if none match, the first
                // merged id is used.
                val primary = listOf(
                    usersCheck?.getOrNull()?.primaryId ?: 0,
                    sessionCheck?.getOrNull()?.primaryId ?: 0,
                    savedAtLogin?.primaryId ?: 0
                ).firstOrNull { it in ids } ?: ids.first()
                // On disagreement every contributing label is listed, for example "res.users +
                // session info".
                val source = if (disagreement) labelledResponses.joinToString(" + ") { it.first }
                             else labelledResponses.first().first

                // 9. Generate specific warnings.
                val warning = when {
                    // Branches are checked in order, so the one-company hints take precedence over
                    // the disagreement and fallback hints. This one needs a res.users check that
                    // returned ids and at least one failed report.
                    infos.size <= 1 && labelledChecks.any { it.first == "res.users" } &&
                            sources.any { !it.ok } ->
                        "Only one company was found and another source failed. Tap Refresh; if it stays at 1, check the user's Allowed Companies in Odoo."
                    infos.size <= 1 ->
                        "Odoo gives this user one company, so the company choice stays hidden. If you work in more than one company, add them under Settings > Users > your user > Allowed Companies in Odoo, then tap Refresh."
                    // Reached only when more than one company was found.
                    disagreement -> "Odoo's answers differ; all companies found are used."
                    usedSavedFallback -> "Odoo could not be asked; the companies saved at login are shown. Tap Refresh when you are online."
                    else -> ""
                }
                val profile = CompanyProfile(account, uid, primary, infos, fetchedAt)
                val diagnostic = CompanyDiag(
                    at = fetchedAt,
                    source = source,
                    count = infos.size,
                    reports = sources,
                    failed = false,
                    error = "",
                    disagree = disagreement,
                    hint = warning
                )
                CompanyFetch(profile, diag = diagnostic)
            }

            // 12. When no check succeeded, rethrow the first ApiException with a code in recoverableErrorCodes.
            val hasSpecificSuccess = checks.any { !it.isFailure }
            // The rethrow happens only when every check failed, even if a result was already built
            // from the saved fallback; a check that succeeded with no ids still counts as a
            // success.
            if (!hasSpecificSuccess && checks.isNotEmpty()) {
                // The first recoverable error in task order wins; if none is recoverable, the
                // built result is returned instead.
                checks.firstNotNullOfOrNull { result ->
                    val error = result.exceptionOrNull()
                    if (error is ApiException && error.code in recoverableErrorCodes) error else null
                }?.let { throw it }
            }

            return store
        }

        // 13. Utility functions: Check/normalize IDs and arrays.
        fun JSONArray?.toPositiveIds(): ArrayList<Int> =
            (this?.let { array -> (0 until array.length()).map { array.optInt(it) } } ?: emptyList())
                .filterTo(ArrayList()) { it > 0 }
    }
}
