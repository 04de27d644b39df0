/*
 * Loads from Odoo the reasons a user can choose for a lost or refused outcome.
 */
package app.util

import app.capture.model.OdooClient
import app.odoo.model.OutcomeKind
import app.odoo.model.Reason
import org.json.JSONArray

object ReasonFetcher {

    fun fetchReasons(client: OdooClient, kind: OutcomeKind): List<Reason> {
        // Only LOST and REFUSED have a reason model; any other kind returns an empty list without
        // calling Odoo.
        val model = when (kind) {
            OutcomeKind.LOST -> "crm.lost.reason"
            OutcomeKind.REFUSED -> "hr.applicant.refuse.reason"
            else -> null
        } ?: return emptyList()
        // The empty domain reads every reason, ordered by id and capped at 60 rows.
        val rows = client.searchRead(
            model = model,
            domain = JSONArray(),
            fields = listOf("name"),
            limit = 60,
            order = "id"
        )
        return (0 until rows.length())
            .map { rows.getJSONObject(it) }
            .map { Reason(it.getInt("id"), it.optString("name")) }
    }

    /** [fetchReasons] under the name the outcome step calls before the user picks a reason. */
    fun write(client: OdooClient, kind: OutcomeKind): List<Reason> = fetchReasons(client, kind)
}
