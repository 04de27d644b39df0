package app.odoo.sync2

import android.content.Context
import android.content.SharedPreferences

import app.address.Extraction as ExistingRecord

import app.ui.ActivityHost2 as Defaults
import app.ui.FormField as FieldControl
import app.ui.DuplicateCheckPanel as FormBinder
import app.ui.TextFormField as TextControl

import java.io.IOException
import java.time.LocalDate

import app.capture.model.OdooErrors as ErrorText
import app.capture.model.FieldType
import app.capture.model.FormSchema
import app.capture.model.OdooException
import app.capture.model.PlanStore as Origin
import app.capture.model.CapturePlan as Plan
import app.capture.model.SessionManager as Session

import odoo.ActivityItem
import odoo.ActivityText
import odoo.AppThreads
import odoo.CaptureService
import app.capture.model.OdooErrors as Errors
import app.calls.LookupMatch as Match
import odoo.ProgressSink
import odoo.RecordReader
import app.calls.StageChange
import app.calls.StepResult
import app.capture.model.StepStatus
import odoo.TaskRunnable

import org.json.JSONArray

import outbox.DraftUtils as JsonArrays
import outbox.ErrorKind as Recovery
import outbox.ErrorClassifier as RecoveryCodes
import queue.Services
import queue.Sync

import support.Listing
import app.calls.CallSavePlan as Slots

/**
 * Each method casts target to the one type it needs, so a method is only valid on an instance
 * built around that kind of target; calling it on any other kind throws ClassCastException.
 */
class OdooAdapter {

    @JvmField
    var target: Any? = null

    /** The simple form this adapter fills (FormWidget's fixed form). */
    val panel: FormBinder get() = target as FormBinder

    constructor(target: Any?) {
        this.target = target
    }

    constructor(context: Context, kind: Int) {
        // Kind 2 saves the call sheet's plans; 15 holds the smart preferences.
        target = if (kind == 2) CaptureService(context) else context.applicationContext.getSharedPreferences("wpd_smart", 0)
    }

    companion object {

        @JvmStatic
        fun postToMainThread(task: () -> Any?) {
            AppThreads.main.post(TaskRunnable(task, 3))
        }

        @JvmStatic
        fun executeOnBackground(task: () -> Any?) {
            AppThreads.background.execute(TaskRunnable(task, 2))
        }

        @JvmStatic
        fun loadActivities(matches: List<Match>): Listing {
            val client = Session.current.client()
            val n = RecordReader(client, false)

            val today = LocalDate.now()

            val none = emptyList<ActivityItem>()
            // With no matches it returns before any search is made.
            if (matches.isEmpty()) return Listing("", none)

            // Record ids per model, plus the partners behind the matches.
            val modelsToLoad = LinkedHashMap<String, MutableSet<Int>>()
            matches.forEach {
                val partnerId = it.partnerId
                // The sets remove duplicate ids. Partner ids of 0 or below mean there is no
                // partner; otherwise the partner is loaded too, so activities on the contact
                // behind a match also appear.
                modelsToLoad.getOrPut(it.kind.model) { LinkedHashSet() }.add(it.recordId)
                if (partnerId > 0) {
                    modelsToLoad.getOrPut("res.partner") { LinkedHashSet() }.add(partnerId)
                }
            }

            // Keyed by model and id. When two matches share a key, the later one wins. displayName
            // falls back to name when it is empty.
            val labelById = matches.associate {
                Pair(it.kind.model, it.recordId) to it.title.ifEmpty { it.name }
            }

            val items = ArrayList<ActivityItem>()
            try {
                // A null field list means the model is unavailable, and a message is shown in
                // place of the list.
                val activityField = n.fieldsOf("mail.activity")
                    ?: return Listing("Activities are not available in this Odoo.", none)

                // Only fields the server reports are requested, so an older schema does not reject
                // the search.
                val fields = listOf("summary", "activity_type_id", "date_deadline",
                        "res_id", "res_model", "res_name", "company_id")
                    .filter { activityField.contains(it) }

                for ((model, ids) in modelsToLoad) {
                    val modelAndIds = JsonArrays.of(
                        JsonArrays.of("res_model", "=", model),
                        JsonArrays.of("res_id", "in", JSONArray(ids.toList()))
                    )
                    // At most 500 activities per model, earliest deadline first.
                    val records = n.search("mail.activity", modelAndIds, fields, 500, "date_deadline asc, id asc")
                    for (i in 0 until records.length()) {
                        val r = records.getJSONObject(i)

                        // A missing, "false" or unparsable deadline becomes null. Such an activity
                        // shows "no date" and is never late.
                        val localDate = runCatching { LocalDate.parse(r.optString("date_deadline")) }.getOrNull()

                        val recordId = r.optInt("res_id")
                        val companies = r.opt("company_id") as? JSONArray
                        // The activity's own company_id wins; otherwise the matching record's
                        // company is used, or 0.
                        val company = if (companies == null) {
                            matches.firstOrNull { it.kind.model == model && it.recordId == recordId }?.companyId ?: 0
                        } else {
                            companies.optInt(0)
                        }
                        var title = ActivityText.title(r, today).substringBefore(" - ")
                        if (title.isBlank()) {
                            title = "Activity"
                        }
                        val name = r.getInt("id")
                        // The match's label is preferred. Otherwise res_name is used, with Odoo's
                        // "false" turned into an empty string.
                        val relatedName = labelById[Pair(model, recordId)]
                            ?: r.optString("res_name").let { n ->
                                val s = if (n == "false") null else n
                                s ?: ""
                            }

                        val relativeDly = localDate?.let { ActivityText.due(it, today) } ?: "no date"
                        // Late only when the deadline is strictly before today; an activity due
                        // today is not late.
                        val isLate = localDate != null && localDate.isBefore(today)

                        items.add(ActivityItem(name, model, recordId, relatedName, title, relativeDly, isLate, company))
                    }
                }
                // Sorting happens once across all models, so activities from different models are
                // interleaved.
                val sorted = items.sortedWith(compareBy<ActivityItem>({ !it.overdue }, { it.dueText }))
                return Listing("", sorted)
            } catch (e: OdooException) {
                // Retryable errors map to retry later and "LOCKED" maps to needs login. Only needs
                // login gets its own message.
                val status = if (e.retryable) Recovery.RETRY_LATER
                    else if (e.kind() == "LOCKED") Recovery.NEEDS_LOGIN
                    else RecoveryCodes.fromCode(e.kind())
                return if (status == Recovery.NEEDS_LOGIN) Listing("Log in to Odoo again to see the activities.", none)
                else Listing("Could not read activities from Odoo: " + Errors.describeText(e), none)
            } catch (e: IOException) {
                return Listing("Odoo is not reachable - the open activities could not be read.", none)
            }
        }
    }

    /** The smart preferences (kind 15's target), as OdooSyncHelper reads them. */
    val prefs: SharedPreferences get() = target as SharedPreferences

    fun put(key: String, value: String) = putPreference(key, value)

    /**
     * A null value removes the key instead of storing null.
     */
    fun putPreference(key: String, value: String?) {
        ((target as SharedPreferences).edit()).also { editor ->
            if (value == null) editor.remove(key) else editor.putString(key, value)
        }.apply()
    }

    fun submitPlan(number: String, plan: Plan): Boolean {
        val copy = Plan(plan.planId, plan.type, LinkedHashMap(plan.values), plan.source, plan.data, plan.followUp,
            plan.mode, plan.target, plan.updateKeys, plan.files, plan.note, plan.options, plan.extra)
        val result = Services.saver().enqueue(copy, target as Origin, number, false, null)
        // The scheduler is kicked whenever enqueue returns a job, but only a job with a non-empty
        // id counts as success.
        if (result != null) {
            Services.scheduler().kick()
            Sync.schedule(Services.scheduler())
            if (result.id.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /** The call sheet's save (NoteComposer.saver): [logPendingChanges]. */
    fun save(dr: Slots, threadWorker: ProgressSink): ArrayList<StepResult> = logPendingChanges(dr, threadWorker)

    fun logPendingChanges(dr: Slots, threadWorker: ProgressSink): ArrayList<StepResult> {
        val requests = (target as CaptureService).relay
        val logItems = ArrayList<StepResult>()

        (dr.calls as Iterable<Plan>).forEach {
            threadWorker.report("Logging the call...")
            // Falls back to "Odoo" when the plan has no server name.
            logItems += requests.runStep("Call logged in " + (it.target?.record?.name ?: "Odoo"), it)
        }
        (dr.nextActivity as Plan?)?.let {
            threadWorker.report("Scheduling the activity...")
            logItems += requests.runStep("Next activity scheduled", it)
        }
        (dr.stageChange as StageChange?)?.let {
            threadWorker.report("Changing the stage...")
            // A stage change error becomes a step result, so the results gathered so far are still
            // returned.
            logItems += try {
                requests.writer.changeStage(it)
                StepResult("Stage changed to " + it.stage.name, StepStatus.DONE, "")
            } catch (e: OdooException) {
                // Only NEEDS_LOGIN is reported as such; RETRY_LATER and every other code end up as
                // FAILED.
                val status = if (e.retryable) Recovery.RETRY_LATER
                else if (e.kind() == "LOCKED") Recovery.NEEDS_LOGIN
                else RecoveryCodes.fromCode(e.kind())

                val status2 = if (status == Recovery.NEEDS_LOGIN) StepStatus.NEEDS_LOGIN else StepStatus.FAILED

                StepResult("Stage change", status2, ErrorText.explain(e.message, e.code))
            } catch (e: Exception) {
                StepResult("Stage change", StepStatus.FAILED, ErrorText.explain(e.message, "UNKNOWN"))
            }
        }
        return logItems
    }

    fun applyFormValues(e: ExistingRecord) {
        val form = target as FormBinder
        val defaults = form.defaults as Defaults
        val schema = form.schema as FormSchema

        schema.fields.forEach { spec ->
            val control = (form.controls as Map<*, *>)[spec.name] as FieldControl? ?: return@forEach
            val values: Any? = spec.extract?.invoke(e)
            // Only an empty string counts as no value here; an empty list is still shown.
            if (values != null && (values !is String || values.isNotEmpty())) {
                control.show(values, false)
            } else if (control.autoFilled && !control.edited && control is TextControl) {
                control.show("", false)
                control.autoFilled = false
            } else if (spec.prefillUser && control.isEmpty() && defaults.currentUser() != null) {
                control.show(if (spec.type == FieldType.M2M) listOf(defaults.currentUser()) else defaults.currentUser(), false)
            }
        }
    }

    /** The object this adapter works for ([target]; the ScreenController for MatchPanel's). */
    val owner: Any? get() = target

    /** "Create new" on the match card ([target] a ScreenController): the picked record and the candidates are dropped. */
    fun forceCreateNew() {
        val ctl = (target as app.actions.ScreenController).review
        ctl.pendingRecord = null
        ctl.records = emptyList()
        ctl.shownItems = emptyList()
        ctl.statusText = "dismissed"
        ctl.publishState()
    }
}
