/*
 * Queries mail.followers for rows that match a model and record id, capped at 30 and ordered by
 * id. It then turns each row that carries a partner_id pair into a Follower.
 */
package app.odoo.model

import app.capture.model.ApiException
import app.capture.model.OdooClient
import outbox.DraftUtils.jsonArray

object FollowerLoader {

    /** Loads the file's followers; empty on other errors, rethrown on network, timeout and session failures. */
    fun loadFollowers(c: OdooClient, model: String, resId: Int): List<Follower> {
        val rows = try {
            c.searchRead(
                "mail.followers",
                jsonArray(
                    jsonArray("res_model", "=", model),
                    jsonArray("res_id", "=", resId),
                ),
                listOf("partner_id"), 30, "id",
            )
        } catch (e: ApiException) {
            // Only these four codes propagate; any other ApiException is treated as having no
            // followers.
            if (e.code in listOf("NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED")) throw e
            return emptyList()
        }
        // Rows without a partner_id array are dropped, and the partner id and name come from
        // positions 0 and 1 of that array.
        return (0 until rows.length()).map { rows.getJSONObject(it) }
            .map { it.optJSONArray("partner_id")?.let { p -> Follower(it.getInt("id"), p.optInt(0), p.optString(1)) } }.filterNotNull()
    }
}
