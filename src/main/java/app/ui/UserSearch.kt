package app.ui

import app.capture.model.IdNameRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The assign picker's search ([ActivityListBuilder]): the Odoo users (not portal users) whose
 * name matches [query], at most 20; an empty query lists the first ones.
 */
internal class UserSearch(private val builder: ActivityListBuilder) : suspend (String) -> Any? {
    override suspend fun invoke(query: String): Any? = withContext(Dispatchers.IO) {
        val internal = JSONArray().put(JSONArray().put("share").put("=").put(false))
        val kwargs = JSONObject().put("name", query).put("args", internal).put("operator", "ilike").put("limit", 20)
        val found = builder.environment.host.client.callKw("res.users", "name_search", JSONArray(), kwargs) as? JSONArray
            ?: JSONArray()
        (0 until found.length()).mapNotNull { i ->
            val pair = found.optJSONArray(i) ?: return@mapNotNull null
            IdNameRecord(pair.optInt(0), pair.optString(1)).takeIf { it.recordId > 0 }
        }
    }
}
