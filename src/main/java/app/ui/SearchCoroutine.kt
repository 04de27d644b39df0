/*
 * Runs one remote record search for a query and writes its outcome into a SearchPage, tagged with
 * the generation the search was started for. runSearch picks the models to search, orders them by
 * the page's or the preset's preferred models, and hands a request to SearchEngine. runResults
 * runs that search on the IO dispatcher and, only if the page's generation still matches, replaces
 * the cached results and builds a status line. runFirstRows copies rows already held in
 * odooResults into the cache under the same generation check, so results of an older search are
 * dropped.
 */
package app.ui

import app.calls.SalesTeamService
import app.capture.model.SessionManager
import app.menu.DefaultFields
import app.menu.ErrorMessages
import app.menu.ModelRecord
import app.menu.ModelSearch
import app.menu.SearchEngine
import app.menu.SearchOutcome
import app.menu.SearchRepository
import app.menu.SearchRequest
import app.menu.RequestConfig
import app.form.AppSettings
import app.activity.ActivityHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SearchCoroutine(
    private val query: String,
    private val model: SearchPage,
    private val generation: Int,
) {
    suspend fun runSearch(scope: CoroutineScope): SearchOutcome {
        val service = SalesTeamService(SessionManager.client())
        val allowed = AppSettings.settings.search.models
        val plan = SearchRepository.modelsFor(ModelSearch.detect(query), allowed)

        // An empty preferModels list falls back to the preset's findFirst list, and any failure
        // reading that list counts as no preference.
        val presetFields = model.preferModels.ifEmpty {
            runCatching { ActivityHolder.instance?.preset?.findFirst }.getOrNull() ?: emptyList()
        }
        // Preferred models first, in their preferred order; the rest keep their original order.
        val orderedPlan = presetFields.takeIf { it.isNotEmpty() }?.let { preferred ->
            val ranks = preferred.withIndex().associate { (i, v) -> v to i }
            plan.withIndex()
                .sortedWith(compareBy<IndexedValue<String>>({ ranks[it.value] ?: Int.MAX_VALUE }, { it.index }))
                .map { it.value }
        } ?: plan

        val byKey = SearchEngine.fieldMaps(service, orderedPlan, DefaultFields)
        return SearchEngine.run(
            SearchRequest(
                service,
                query,
                allowed,
                { name: String -> service.labelFor(name) },
                byKey,
                { error: Throwable -> ErrorMessages.describe(error) },
                RequestConfig.context(),
                ResultBinder(model, generation, query),
            ),
        )
    }

    suspend fun runResults() {
        try {
            val outcome = withContext(Dispatchers.IO) { runSearch(this) }
            // A newer search has started since this one, so its outcome is discarded without
            // touching the page.
            if (model.searchGeneration != generation) return
            model.remoteSearchJob?.cancel()
            model.odooResults = null
            val results = outcome.records
            model.cachedRecords = results
            model.lastQuery = query
            model.lastSearched = ""
            val parts = ArrayList<String>()
            parts.add(if (results.isEmpty()) "No match in Odoo." else "${results.size} found in Odoo.")
            // Statuses are grouped by exact string match; any other status value is left out of
            // the status line.
            val missing = outcome.statuses.filter { it.status == "missing" }.map { it.model }
            val denied = outcome.statuses.filter { it.status == "denied" }.map { it.model }
            val failed = outcome.statuses.filter { it.status == "error" }.map { it.model }
            if (denied.isNotEmpty()) parts.add("No access: " + denied.joinToString() + ".")
            if (missing.isNotEmpty()) parts.add("Not installed: " + missing.joinToString() + ".")
            if (failed.isNotEmpty()) parts.add("Could not search: " + failed.joinToString() + ".")
            if (outcome.partial) parts.add("Some searches were slow - result is partial.")
            model.setStatus(parts.joinToString(" "), false)
            model.render()
            // A single hit opens directly, once per search model.
            if (!model.prefilled && model.autoSearch && results.size == 1 &&
                AppSettings.settings.search.autoOpenSingle
            ) {
                model.prefilled = true
                val record = results[0]
                // The page goes back only when openRecord returns true.
                if (model.act.openRecord(record.model, record.id, record.title, record.subtitle, record.modelLabel ?: "", 0)) {
                    model.host.back()
                }
            }
        } catch (e: Exception) {
            // Errors from a superseded search are ignored; otherwise the page is cleared and the
            // error text is shown as an error status.
            if (model.searchGeneration == generation) {
                model.remoteSearchJob?.cancel()
                model.odooResults = null
                model.cachedRecords = emptyList()
                model.lastQuery = ""
                model.lastSearched = ""
                model.setStatus(ErrorMessages.describe(e), true)
                model.render()
            }
        }
    }

    suspend fun runFirstRows() {
        // After the first load, a 150 ms pause comes before the generation check, so a search
        // started during the pause supersedes this one.
        if (model.resultsLoaded) kotlinx.coroutines.delay(150)
        if (generation != model.searchGeneration) return
        model.odooResults?.let { rows ->
            model.cachedRecords = rows
            model.lastQuery = query
            model.render()
            if (!model.resultsLoaded) model.resultsLoaded = true
        }
    }
}
