/*
 * Loads one part of an Odoo record page, picked by data: 0 gives up to six linked activities by
 * deadline, 1 gives up to four comments or notifications newest first, and any other value reads
 * the record's contact fields and registered fields. LoadRecordData runs getAll as a coroutine
 * body.
 */
package app.ui

import app.dispatch.AppServices
import app.capture.model.OdooClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

suspend fun getAll(data: Int, dispatch: CoroutineScope, client: OdooClient, page: RecordPage): Any? = when (data) {
    0 -> {
        val a = page.model
        when {
            // Activities are not looked up for an activity record itself.
            a == "mail.activity" -> null
            else -> runCatching {
                client.searchRecords("mail.activity",
                    JSONArray("""[["res_model","=","$a"],["res_id","=",${page.recordId}]]"""),
                    listOf("summary", "activity_type_id", "date_deadline"),
                    6, "date_deadline")
            }.getOrNull()
        }
    }
    1 -> runCatching {
        client.searchRecords("mail.message",
            JSONArray("""[["model","=","${page.model}"],["res_id","=",${page.recordId}],["message_type","in",["comment","notification"]]]"""),
            listOf("body", "author_id", "date"), 4, "id desc")
    }.getOrNull()
    else -> run {
        val selected = AppServices.accountKey()
        val modelKey = page.model
        val flag = Caches.pending.get("$selected|$modelKey") as SetWithTimestamp?
        // Cached field names are trusted for six hours
        var keep: Set<String>? = when {
            // Example: an entry stamped 1,000 is used while Caches.cache() returns up to
            // 21,601,000, and after that the fields are fetched again.
            flag != null && (Caches.cache() as Long) - flag.timestamp <= 21_600_000 -> flag.ids as Set<String>
            else -> null
        }
        if (keep == null) {
            keep = runCatching { client.getFields(page.model).keys().asSequence().toSet() }.getOrNull()
            if (keep != null) {
                val account = AppServices.accountKey()
                // An empty field list is not cached, so the next load asks the server again.
                if (keep.isNotEmpty()) {
                    Caches.pending.put("$account|${page.model}", SetWithTimestamp(keep, Caches.cache() as Long))
                }
            }
        }
        // A failed or empty lookup leaves avail null, which turns off the filter below.
        val avail = keep?.takeIf { it.isNotEmpty() }
        val model = page.model
        val field = ((ModelRegistry.registry as Map<*, *>)[model] as List<FieldSpec>? ?: ModelRegistry.stageFields).map { it.field }
        val allowed = listOf("display_name", "name", "phone", "mobile", "email_from", "email", "partner_phone") + field
        val toRead = allowed.distinct().filter { avail == null || it in avail }
        // Only this read's errors reach the caller; optJSONObject gives null when no record comes
        // back.
        client.readRecords(page.model, listOf(page.recordId), toRead).optJSONObject(0)
    }
}

/** [getAll] as the coroutine body TaskSaveCoroutine starts for each load (data 1, the messages, when not given). */
class LoadRecordData(private val page: RecordPage?, private val client: OdooClient?, private val data: Int = 1) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = getAll(data, scope, client!!, page!!)
}
