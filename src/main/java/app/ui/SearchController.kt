package app.ui

import app.calls.SearchListener
import app.capture.model.IdNameRecord
import app.capture.model.SessionManager
import app.domain.ModelCalls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Searches a field's records by name in Odoo (name_search) from [scope]; the listener gets them on the scope's thread. */
class SearchController(@JvmField val scope: CoroutineScope) {
    /** [filter], when given, is the domain (JSON) the search is kept to; at most 20 records. */
    suspend fun runSearch(model: String, query: String, filter: String?, listener: SearchListener) {
        val found = withContext(Dispatchers.IO) {
            runCatching {
                val rows = ModelCalls.nameSearch(SessionManager.client(), model, query, filter?.let { JSONArray(it) }, "ilike", 20, null)
                    ?: JSONArray()
                (0 until rows.length()).mapNotNull { i -> rows.optJSONArray(i)?.let { IdNameRecord(it.optInt(0), it.optString(1)) } }
            }.getOrDefault(emptyList())
        }
        listener.onResults(model, found)
    }
}
