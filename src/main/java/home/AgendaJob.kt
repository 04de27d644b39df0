package home

import app.capture.model.OdooClient
import app.odoo.sync.DeadlineBucket
import app.tasks2.OdooModels
import app.velmelor.ActivityItem
import app.velmelor.DeadlineCalendar
import app.velmelor.buildDomain
import app.velmelor.optSecondString
import app.velmelor.optStringOrEmpty
import app.velmelor.queryJson
import app.velmelor.truncate
import org.json.JSONArray

/** My day's leads of [uid] without a next step, into [leads] and bucket [bucket] of [buckets]. */
class AgendaJob(
    private val modules: OdooModels,
    private val uid: Int,
    private val day: DeadlineCalendar,
    private val client: OdooClient,
    private val leads: ArrayList<ActivityItem>,
    private val buckets: Array<ArrayList<ActivityItem>>,
    private val bucket: Int,
) : () -> Unit {
    override fun invoke() {
        val leadModel = modules.leadModel ?: return
        val domain = buildDomain(uid, day, null, queryJson(leadModel, client)).tertiary as JSONArray? ?: return
        val rows = client.searchRead(leadModel, domain, listOf("name", "partner_name", "stage_id"), 100, "write_date asc, id asc")
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val subtitle = listOf(optStringOrEmpty("partner_name", r), optSecondString("stage_id", r)).filter { it.isNotEmpty() }.joinToString(" · ")
            leads.add(ActivityItem("lead", DeadlineBucket.NO_DEADLINE, leadModel, r.getInt("id"),
                truncate(160, optStringOrEmpty("name", r).ifEmpty { "Lead" }), truncate(200, subtitle), "", 0))
        }
        buckets[bucket].addAll(leads)
    }
}
