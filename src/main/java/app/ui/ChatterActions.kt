package app.ui

import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.core.OdooRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils

/**
 * The chatter calls of one record ([model] #[recordId]) off the main thread: its followers,
 * a message to them or an internal note (in a company's scope when positive), and following it.
 */
internal class ChatterActions(private val model: String, private val recordId: Int) {

    private fun client(companyId: Int = 0): OdooClient {
        val client = SessionManager.client()
        return if (companyId > 0) client.withCompanies(listOf(companyId), listOf(companyId)) else client
    }

    /** The follower rows (partner_id) of [ids] of [model]. */
    suspend fun followerList(model: String, ids: List<Int>): List<OdooRecord> = withContext(Dispatchers.IO) {
        val domain = JSONArray().put(JSONArray().put("res_model").put("=").put(model))
            .put(JSONArray().put("res_id").put("in").put(JSONArray(ids)))
        val rows = client().searchRead("mail.followers", domain, listOf("partner_id"))
        (0 until rows.length()).map { OdooRecord(rows.getJSONObject(it)) }
    }

    /** Sends [text] to the followers (Send message). */
    suspend fun sendMessage(companyId: Int, text: String) = post(companyId, text, "mail.mt_comment")

    /** Logs [text] as an internal note (Log note). */
    suspend fun logNote(companyId: Int, text: String) = post(companyId, text, "mail.mt_note")

    private suspend fun post(companyId: Int, text: String, subtype: String) = withContext(Dispatchers.IO) {
        val html = "<p>" + DraftUtils.escapeHtml(text).replace("\n", "<br/>") + "</p>"
        val kw = JSONObject().put("body", html).put("message_type", "comment").put("subtype_xmlid", subtype)
        client(companyId).callKw(model, "message_post", JSONArray().put(JSONArray().put(recordId)), kw, true)
    }

    suspend fun subscribe(model: String, recordId: Int) = follow(model, recordId, true)

    suspend fun unsubscribe(model: String, recordId: Int) = follow(model, recordId, false)

    /** The signed-in user's own contact (res.users partner_id); 0 when it has none. */
    suspend fun myPartner(): Int = withContext(Dispatchers.IO) {
        val client = client()
        client.read("res.users", listOf(client.uid), listOf("partner_id"))
            .optJSONObject(0)?.optJSONArray("partner_id")?.optInt(0) ?: 0
    }

    /** Adds or removes the signed-in user's own contact as a follower. */
    private suspend fun follow(model: String, recordId: Int, on: Boolean) = withContext(Dispatchers.IO) {
        val client = client()
        val me = myPartner()
        if (me > 0) {
            client.callKw(model, if (on) "message_subscribe" else "message_unsubscribe",
                JSONArray().put(JSONArray().put(recordId)), JSONObject().put("partner_ids", JSONArray().put(me)), true)
        }
    }
}
