package app.odoo.sync

import app.assist.state.FactMapper
import app.capture.model.OdooClient
import app.dispatch.OdooHelper2
import org.json.JSONArray
import outbox.DraftUtils.jsonArray
import outbox.DraftUtils.jsonObject

/** Post a message to a record's chatter.
 *
 * @param body message text. Required.
 * @param session signed-in session.
 * @param accountId account the Odoo client is looked up by.
 * @param model Odoo model name (e.g. "account.move").
 * @param resId target record id.
 */
class PostMessageTask(
    private val body: String,
    private val session: OdooHelper2,
    private val accountId: Int,
    private val model: String,
    private val resId: Int,
) : () -> ActionResult {
    override fun invoke(): ActionResult {
        // A blank body fails here, before any client lookup or server call.
        if (body.isBlank()) return ActionResult(false, "Write the message first.")
        val client = (session.first as FactMapper)(accountId) as OdooClient
        if (body.isBlank()) throw IllegalArgumentException("Write the message first.")
        // Escape & first so that &lt; and &gt; are not escaped again. Newlines become <br/> after
        // escaping, so those tags survive. For example, "a<b\nc" becomes "a&lt;b<br/>c".
        val html = body.trim()
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\n", "<br/>")
        // The record id goes in a nested array because the positional arguments hold a list of
        // record ids.
        val o = client.callKw(
            model, "message_post",
            jsonArray(jsonArray(resId)),
            jsonObject(
                "body" to "<p>$html</p>",
                "message_type" to "comment",
                "subtype_xmlid" to "mail.mt_comment",
                "body_is_html" to true,
            ),
            true,
        )
        val id = when (o) {
            is Number -> o.toInt()
            is JSONArray -> o.optInt(0, 0)
            else -> 0
        }
        return ActionResult(true, "Message sent to the followers")
    }
}
