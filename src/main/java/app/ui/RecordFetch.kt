package app.ui

import app.activity.htmlToText
import app.capture.model.OdooClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads a record page's record (null when it no longer exists), its notes (newest first, as
 * text) and its open activities, the three reads side by side.
 */
internal class RecordFetch(
    private val page: RecordPage,
    private val client: OdooClient,
) : suspend (CoroutineScope) -> Triple<JSONObject?, List<String>, List<JSONObject>> {

    override suspend fun invoke(scope: CoroutineScope): Triple<JSONObject?, List<String>, List<JSONObject>> {
        val onRecord = JSONArray()
            .put(JSONArray().put("res_model").put("=").put(page.model))
            .put(JSONArray().put("res_id").put("=").put(page.recordId))
        val row = scope.async { client.read(page.model, listOf(page.recordId), emptyList()).optJSONObject(0) }
        val acts = scope.async {
            objects(client.searchRead("mail.activity", onRecord, listOf("summary", "activity_type_id", "date_deadline"), order = "date_deadline asc"))
        }
        val notes = scope.async {
            val domain = JSONArray()
                .put(JSONArray().put("model").put("=").put(page.model))
                .put(JSONArray().put("res_id").put("=").put(page.recordId))
                .put(JSONArray().put("message_type").put("=").put("comment"))
            objects(client.searchRead("mail.message", domain, listOf("body"), order = "date desc"))
                .map { htmlToText(it.optString("body")).trim() }.filter { it.isNotEmpty() }
        }
        return Triple(row.await(), notes.await(), acts.await())
    }

    private fun objects(rows: JSONArray): List<JSONObject> = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
}
