package app.home

import app.capture.model.SessionManager
import app.filter.ModelCatalog
import app.odoo.sync.ActivitySummaries
import app.odoo.sync.RecordKind
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId

/**
 * The Odoo side of [RecordListScreen], run off the main thread: kind 0 reads the filter's records
 * (one more than the page size, to know whether more exist) as a Result of [ModelCatalog]; any
 * other kind gives the address of the same list in Odoo's web client. [arg] is not read.
 */
class ListQuery(private val screen: RecordListScreen, private val arg: Any?, private val kind: Int) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val filter = screen.filter
        val client = SessionManager.client()
        if (kind != 0) {
            return client.baseUrl + "/web#model=" + URLEncoder.encode(filter.model, "UTF-8") + "&view_type=list"
        }
        return runCatching {
            val limit = screen.limit
            // No field list: Odoo returns every field, so models without a deadline still read.
            val rows = client.searchRead(filter.model, JSONArray(filter.domain), emptyList(), limit + 1, filter.order.ifBlank { null })
            val synced = Instant.now()
            val zone = ZoneId.systemDefault()
            val items = (0 until minOf(rows.length(), limit)).map { i ->
                val r = rows.getJSONObject(i)
                val id = r.optInt("id")
                ActivitySummaries.createItem(
                    key = filter.model + ":" + id,
                    source = filter.kind ?: RecordKind.PARTNER,
                    title = text(r, "display_name"),
                    subtitle = many2oneName(r, "partner_id"),
                    model = filter.model,
                    id = id,
                    recordModel = filter.model,
                    recordId = id,
                    priority = text(r, "priority").toIntOrNull() ?: 0,
                    deadline = text(r, "date_deadline"),
                    stage = many2oneName(r, "stage_id"),
                    assignee = many2oneName(r, "user_id"),
                    record = null,
                    actions = emptySet(),
                    synced = synced,
                    zone = zone,
                    companyId = r.optJSONArray("company_id")?.optInt(0) ?: 0,
                )
            }
            ModelCatalog(items, rows.length() > limit)
        }
    }

    /** A char field's text; Odoo's false for an empty field reads as "". */
    private fun text(r: JSONObject, field: String): String =
        r.opt(field).let { if (it is String) it else "" }

    /** The display name of a many2one [id, name] value, or "". */
    private fun many2oneName(r: JSONObject, field: String): String =
        r.optJSONArray(field)?.optString(1) ?: ""
}
