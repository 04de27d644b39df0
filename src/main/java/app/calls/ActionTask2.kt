/*
 * Runs one of four jobs chosen by mode, casting its untyped slots back to whatever that job
 * expects. Mode 0 shows a single-choice dialog of group labels and passes the pick to
 * DialogClickListener. Mode 1 may log an "opened" event, then dials a number and can set the
 * navigator title. Mode 2 reports leads without a next step through recordError. Any other mode
 * fetches up to 50 project tasks and appends them to a list as ActivityItems. The casts in invoke
 * only succeed when the object was built by the public constructor that matches its mode.
 */
package app.calls

import android.app.AlertDialog
import android.content.Context
import app.action.ContactViews
import app.action.TextValue
import app.dispatch.AppServices
import android.widget.TextView
import app.settings.CallSettingsStore
import app.ui.Navigator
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every slot is typed Any? so one class can carry the arguments of any mode, and what each slot
 * holds depends on mode.
 */
class ActionTask2 private constructor(
    val mode: Int,
    val position: Int,
    val context: Any?,
    val task: Any?,
    val data: Any?,
    val extra: Any?,
    val views: Any?
) : Function0<Unit> {
    /**
     * Builds mode 0: data is the list of labeled groups, position is the preselected index, extra
     * is the settings store and views holds the TextViews the listener receives.
     */
    constructor(
        context: Context,
        data: List<*>,
        position: Int,
        extra: CallSettingsStore,
        views: Array<TextView>,
        task: Navigator
    ) : this(mode = 0, position = position, context = context, task = task, data = data, extra = extra, views = views)
    /**
     * Builds mode 1 from three strings; extra is the number that gets dialed, while data and views
     * are only used for logging.
     */
    constructor(data: String, extra: String, views: String, position: Int, context: Context, task: Navigator) : this(mode = 1, position = position, context = context, task = task, data = data, extra = extra, views = views)

    /**
     * The caller chooses the mode. In mode 2, task must be an Array<ArrayList<String>> and views
     * an ArrayList<ActivityItem>; in any other mode, task is the output ArrayList<ActivityItem>
     * and views a PrefsHolder.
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
            0 -> {
                // The same list and position go to both the dialog and its listener, so the index
                // the listener reports refers to that list; Cancel closes the dialog without
                // calling it.
                AlertDialog.Builder(context as Context)
                    .setTitle("Track calls on")
                    .setSingleChoiceItems(
                        (data as Iterable<LabeledGroup>).map { it.label }.toTypedArray(),
                        position,
                        DialogClickListener(
                            extra as CallSettingsStore,
                            context as Context,
                            views as Array<TextView>,
                            data as List<*>,
                            task as Navigator,
                            0
                        )
                    )
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            1 -> {
                // Logging depends on this setting, but the number is dialed either way.
                if (AppServices.recentsSettings.isEnabled) {
                    AppServices.recentsFile.log(
                        (data as String), position, (extra as String), (views as String), "opened"
                    )
                }
                (ContactViews.dialNumber(context as Context, (extra as String)) as? TextValue)
                    ?.let { (task as Navigator).setTitle(it.value) }
            }
            2 -> {
                // leadModel!! throws if the lead model was never resolved, before recordError
                // runs.
                recordError(
                    task as Array<ArrayList<String>>,
                    2,
                    "Leads without a next step",
                    (context as OdooModels).leadModel!!,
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
                // One record is fetched so its keys show which fields the model really has.
                var sampleLead: JSONObject? = queryJson(
                    (context as OdooModels).taskModel!!,
                    (extra as OdooClient)
                )
                val domain = buildDomain(
                    position,
                    data as DeadlineCalendar,
                    sampleLead,
                    null
                )
                // A missing secondary domain aborts the fetch with an ApiException instead of
                // querying without an assignee filter.
                val importDomain = domain.secondary as JSONArray?
                    ?: throw ApiException(
                        "UNSUPPORTED_MODULE",
                        "project.task has no assignee field"
                    )
                // With no sample, all five fields are requested; if the sample lacks company_id,
                // only the other four are.
                val fields = listOf("name", "project_id", "date_deadline", "stage_id", "company_id")
                    .filter { field -> sampleLead == null || sampleLead.has(field) }
                // At most 50 tasks are returned, sorted by deadline and then by id, so tasks with
                // the same deadline keep a stable order.
                val cached = (extra as OdooClient).searchRead(
                    (context as OdooModels).taskModel!!,
                    importDomain,
                    fields,
                    50,
                    "date_deadline asc, id asc",
                    CompanyContext.dayScopeJson()
                )
                for (index in 0 until cached.length()) {
                    val lead = cached.getJSONObject(index)
                    // A missing deadline arrives as an empty string; the parsed date may be null,
                    // and dueDate then becomes empty.
                    val deadline = (data as DeadlineCalendar).parseDate(
                        optStringOrEmpty("date_deadline", lead)
                    )
                    val bucket = (data as DeadlineCalendar).bucketOf(deadline)
                    // Tasks in the UPCOMING bucket are kept only while the md_upcoming preference
                    // is true, which is the default; tasks in every other bucket are always added.
                    if (bucket != DeadlineBucket.UPCOMING || (views as PrefsHolder).store.getBoolean("md_upcoming", true)) {
                        (task as ArrayList<ActivityItem>).add(
                            ActivityItem(
                                kind = "task",
                                bucket = bucket,
                                model = "project.task",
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
                                dueDate = deadline?.toString().orEmpty(),
                                count = 0
                            )
                        )
                    }
                }
            }
        }
    }
}
