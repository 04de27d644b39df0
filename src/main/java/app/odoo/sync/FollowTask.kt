package app.odoo.sync

import app.assist.state.FactMapper
import app.capture.model.OdooClient
import app.dispatch.OdooHelper2
import outbox.DraftUtils.jsonArray
import outbox.DraftUtils.jsonObject

/** Subscribe / unsubscribe the signed-in user from the record.
 *
 * Resolves the user's own partner first so the write targets *your*
 * follower row; the partner is read from `res.users.partner_id`, never
 * casted from the uid. */
class FollowTask(
    private val session: OdooHelper2,
    private val accountId: Int,
    private val follow: Boolean,
    private val model: String,
    private val resId: Int,
) : () -> ActionResult {
    override fun invoke(): ActionResult {
        val client = (session.first as FactMapper)(accountId) as OdooClient
        // partner_id is a many2one that arrives as [id, name]. A missing user, or a false value,
        // gives 0.
        val me = client.read("res.users", listOf(client.uid), listOf("partner_id"))
            .optJSONObject(0)?.optJSONArray("partner_id")?.optInt(0) ?: 0
        // Stop before any write when your partner is unknown, so no follower row is changed.
        if (me <= 0) return ActionResult(false, "Odoo did not tell which contact is you.")
        if (follow) {
            // Both calls take the record ids as a positional argument and the partner ids as a
            // keyword argument.
            client.callKw(model, "message_subscribe", jsonArray(jsonArray(resId)),
                jsonObject("partner_ids" to jsonArray(me)), true)
        } else {
            client.callKw(model, "message_unsubscribe", jsonArray(jsonArray(resId)),
                jsonObject("partner_ids" to jsonArray(me)), true)
        }
        return ActionResult(true, if (follow) "You follow this record" else "You no longer follow this record")
    }
}
