package app.menu

import app.calls.SalesTeamService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * One Odoo search as SearchRepository.loadRecords runs it: the [service] it reads with, the typed
 * [query], the models the user allows ([fields]; null = all), how to label a model and describe a
 * failure, each model's fields_get answer ([fieldsByModel]), the availability already known per
 * model ([context]: a non-empty value skips that model and is reported instead), and the [logger]
 * that gets the merged hits as each model answers.
 */
class RequestConfig(
    val service: SalesTeamService,
    val query: String,
    val fields: List<String>?,
    val labelFor: (String) -> String,
    val fieldsByModel: Map<String, JSONObject>,
    val describe: (Throwable) -> String,
    val context: Map<String, String>,
    val logger: ((Any?) -> Any?)?,
    /** Told (model, status) when a model cannot be searched for a reason other than an error. */
    val onError: ((String, String) -> Unit)? = null,
) {
    /** The client the per-model loaders read and name-search with. */
    val store: SalesTeamService get() = service

    /** A model's fields_get answer, or null when it gave none. */
    val detailsProvider: ((String) -> Any?)? get() = { model -> fieldsByModel[model] }

    /** Hits read per model (SearchRepository keeps it within 1..10). */
    val pageSize: Int = 10
    /** Models searched at the same time (kept within 1..5). */
    val retryCount: Int = 3
    /** The whole search gives up after this; what arrived by then is a partial result. */
    val timeoutMillis: Long = 20_000L
    /** Hits kept after merging (at most 40). */
    val maxRecords: Int = 40
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    companion object {
        /** No availability known before a search: every model is tried, and a model that fails
         *  is reported from the search itself. */
        @JvmStatic
        fun context(): Map<String, String> = emptyMap()
    }
}
