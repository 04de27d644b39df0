/*
 * Loads the user's activities from Odoo and appends each one, as an ActivityItem, to one of three
 * caller-owned lists by deadline. It reads the field definitions of the model that session.title
 * names, asks only for the wanted fields that exist, and searches with the primary domain from
 * buildDomain. Each row is sorted by its local deadline day and given a title, subtitle and note.
 * It is linked to its record or, when it has none, to the activity itself. The lists are never
 * cleared here.
 */
package app.velmelor

import app.activity.htmlToText
import app.company.CompanyContext
import app.tasks2.OdooModels
import app.capture.model.OdooModels as ModelCatalog
import app.capture.model.OdooClient
import org.json.JSONArray

class ActivityFetchTask(
    private val session: OdooModels,
    private val userId: Int,
    private val calendar: DeadlineCalendar,
    private val client: OdooClient,
    private val prefs: PrefsHolder,
    private val overdue: ArrayList<ActivityItem>,
    private val dueToday: ArrayList<ActivityItem>,
    private val upcoming: ArrayList<ActivityItem>
) : () -> Unit {

    override fun invoke() {
        val model = session.title
        val fields = queryJson(model, client)
        // The activity window: user_id and the deadline up to three days ahead.
        val windows = buildDomain(userId, calendar, null, null)
        val domain = windows.primary as JSONArray
        val wanted = listOf("res_model", "res_id", "res_name", "summary",
            "activity_type_id", "date_deadline", "note")
        val names = ArrayList<String>()
        // When no field definitions came back, every wanted field is requested.
        for (n in wanted) if (fields == null || fields.has(n)) names.add(n)
        // Returns at most 200 rows, earliest deadline first, with id breaking ties.
        val rows = client.searchRead(model, domain, names, 200, "date_deadline asc, id asc",
            CompanyContext.dayScopeJson())
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val date = calendar.parseDate(optStringOrEmpty("date_deadline", r))
            // A missing or unparseable deadline parses to null, which bucketOf puts in UPCOMING,
            // so the md_upcoming switch hides it too.
            val bucket = calendar.bucketOf(date)
            if (bucket == DeadlineBucket.UPCOMING && !prefs.kv.getBoolean("md_upcoming", true)) continue
            val resourceModel = optStringOrEmpty("res_model", r)
            val resourceId = r.optInt("res_id")
            val hasResource = resourceModel.isNotEmpty() && resourceId > 0
            val kind = optSecondString("activity_type_id", r)
            val summary = optStringOrEmpty("summary", r)
            val resourceName = optStringOrEmpty("res_name", r)
            val targetModel = if (hasResource) resourceModel else "mail.activity"
            // For example, res_model "crm.lead" with res_id 7 targets that lead, while res_id 0
            // targets the activity row by its own id.
            val recordId = if (hasResource) resourceId else r.getInt("id")
            // Falls back from the record name to the summary, then to the type name, then to
            // "Activity".
            val target = (if (resourceName.isNotEmpty()) resourceName else summary)
                .ifEmpty { kind }.ifEmpty { "Activity" }
            val title = truncate(160, target)
            // Subtitle: activity type, summary (when the title is the record name) and the model's label
            val subtitle = truncate(200, listOf(kind,
                if (summary.isNotEmpty() && resourceName.isNotEmpty()) summary else "",
                if (hasResource) ModelCatalog.modelLabels.firstOrNull { it.first == resourceModel }?.second ?: resourceModel else ""
            ).filter { it.isNotEmpty() }.joinToString(" · "))
            // Count starts at 0 for applyCounts to fill in later.
            val item = ActivityItem("activity", bucket, targetModel, recordId, title, subtitle,
                date?.toString() ?: "", 0, truncate(200, htmlToText(optStringOrEmpty("note", r)).trim()))
            when (bucket) {
                DeadlineBucket.OVERDUE -> overdue.add(item)
                DeadlineBucket.TODAY -> dueToday.add(item)
                DeadlineBucket.UPCOMING, DeadlineBucket.NO_DEADLINE -> upcoming.add(item)
            }
        }
    }
}
