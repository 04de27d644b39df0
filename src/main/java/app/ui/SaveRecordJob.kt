package app.ui

import app.calls.ResultListUpdater
import app.capture.model.IdNameRecord
import app.capture.model.OdooErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A relational field's search (SearchDispatcher): Odoo's name_search of [model] for [query] within
 * the [domain] JSON (blank = none) on the navigator's client, off the main thread; the matches go
 * to [callback] (the field's result list), a failure to the navigator's message line. [mode] is
 * the dispatcher's kind, carried as given: every mode searches the same way.
 */
internal class SaveRecordJob(
    private val callback: ResultListUpdater?,
    private val navigator: Navigator,
    private val model: String,
    private val query: String,
    private val domain: String?,
    @Suppress("UNUSED_PARAMETER") completion: Nothing?,
    val mode: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val found = withContext(Dispatchers.IO) {
            runCatching {
                val args = if (domain.isNullOrBlank()) JSONArray() else JSONArray(domain)
                val kwargs = JSONObject().put("name", query).put("args", args).put("operator", "ilike").put("limit", 8)
                val rows = navigator.client.callKw(model, "name_search", JSONArray(), kwargs) as? JSONArray ?: JSONArray()
                (0 until rows.length()).mapNotNull { i ->
                    val pair = rows.optJSONArray(i) ?: return@mapNotNull null
                    IdNameRecord(pair.optInt(0), pair.optString(1)).takeIf { it.recordId > 0 }
                }
            }
        }
        found.onSuccess { callback?.invoke(it) }
            .onFailure { navigator.showMessage(OdooErrors.describeText(it), null) }
    }
}
