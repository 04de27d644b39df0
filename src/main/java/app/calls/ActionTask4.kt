package app.calls

import android.content.Context
import app.action.ContactViews
import app.action.TextValue
import app.dispatch.AppServices
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.company.CompanyContext
import app.velmelor.ActivityItem
import app.velmelor.buildDomain
import app.velmelor.optSecondString
import app.velmelor.optStringOrEmpty
import app.velmelor.queryJson
import app.velmelor.recordError
import app.velmelor.truncate
import app.velmelor.DeadlineBucket
import app.velmelor.DeadlineCalendar
import app.velmelor.PrefsHolder
import app.tasks2.OdooModels
import app.ui.LeadImportTask
import app.ui.Navigator
import org.json.JSONObject

/**
 * ActionTask2's modes no caller builds (2 and the project.task branch), moved here unchanged with
 * the constructor that builds only them.
 */
class ActionTask4 private constructor(
    val mode: Int,
    val position: Int,
    val context: Any?,
    val task: Any?,
    val data: Any?,
    val extra: Any?,
    val views: Any?
) : Function0<Unit> {
    /**
     * Used for mode 2 and for any other mode value. Any mode other than 0, 1 or 2 runs the
     * project.task branch.
     */
    constructor(
        context: OdooModels,
        position: Int,
        calendar: DeadlineCalendar,
        client: OdooClient,
        views: Any?,
        task: Any?,
        mode: Int
    ) : this(mode = mode, position = position, context = context, task = task, data = calendar, extra = client, views = views)

    override fun invoke() {
        when (mode) {
            2 -> {
                // Loads section 2 of the task lists, and LeadImportTask does the fetching.
                recordError(
                    task as Array<ArrayList<String>>,
                    2,
                    "Leads without a next step",
                    (context as OdooModels).leadModel,
                    LeadImportTask(
                        context as OdooModels,
                        position,
                        data as DeadlineCalendar,
                        extra as OdooClient,
                        views as ArrayList<ActivityItem>
                    )
                )
            }
            else -> {
                // Can be null, in which case all five fields are requested below.
                var sampleLead: JSONObject? = queryJson(
                    (context as OdooModels).taskModel,
                    (extra as OdooClient)
                )
                val domain = buildDomain(
                    position,
                    data as DeadlineCalendar,
                    sampleLead,
                    null
                )
                // Without an assignee field the query cannot be scoped, so this fails instead of
                // reading every task.
                val importDomain = domain.assigneeField
                    ?: throw ApiException(
                        "UNSUPPORTED_MODULE",
                        "project.task has no assignee field"
                    )
                // Drops the fields the sample record lacks, so the server is not asked for them.
                val fields = listOf("name", "project_id", "date_deadline", "stage_id", "company_id")
                    .filter { field -> sampleLead == null || sampleLead.has(field) }
                // At most 50 tasks, earliest deadline first. id breaks ties, which keeps the order
                // stable.
                val cached = (extra as OdooClient).searchRead(
                    (context as OdooModels).taskModel,
                    importDomain,
                    fields,
                    50,
                    "date_deadline asc, id asc",
                    CompanyContext.dayScopeJson()
                )
                for (index in 0 until cached.length()) {
                    val lead = cached.getJSONObject(index)
                    val deadline = (data as DeadlineCalendar).parseDate(
                        optStringOrEmpty("date_deadline", lead)
                    )
                    val bucket = (data as DeadlineCalendar).bucketOf(deadline)
                    // Upcoming tasks need "md_upcoming" (true when unset). Every other bucket is
                    // always added.
                    if (bucket != DeadlineBucket.UPCOMING || (views as PrefsHolder).store.getBoolean("md_upcoming", true)) {
                        (task as ArrayList<ActivityItem>).add(
                            ActivityItem(
                                kind = "task",
                                bucket = bucket,
                                odooModel = "project.task",
                                recordId = lead.getInt("id"),
                                title = truncate(
                                    160,
                                    optStringOrEmpty("name", lead).ifEmpty {
                                        "#" + lead.getInt("id")
                                    }
                                ),
                                subtitle = truncate(
                                    200,
                                    listOf(
                                        optSecondString("project_id", lead),
                                        optSecondString("stage_id", lead)
                                    ).filter { part -> part.isNotEmpty() }.joinToString(" · ")
                                ),
                                deadline = deadline?.toString().orEmpty(),
                                companyId = lead.optJSONArray("company_id")?.optInt(0) ?: 0
                            )
                        )
                    }
                }
            }
        }
    }
}
