package app.ui

import app.activity3.Activity2
import app.activity3.ActivityDraft
import app.activity3.ActivityType
import app.activity3.OdooClientWrapper
import app.activity3.PlanNote
import app.activity3.PlanLabel
import app.activity3.ActivityRepository
import app.activity3.ActivityService
import app.activity3.ServiceContainer
import app.capture.model.ApiException
import app.capture.model.PlanStore
import app.capture.model.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import android.content.Context
import app.domain2.RecordSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.capture.model.FollowUp
import app.capture.model.IdNameRecord
import org.json.JSONObject
import task.Task
import app.calls.AssistUtils
import app.util.LoadingViews

/**
 * Lays out a header above a body in one vertical container. Edits go through form and draft, which
 * stay null until loaded, and submit does nothing while either is null.
 */
class ActivityEditor(
  val context: Context,
  val scope: CoroutineScope,
  val service: (() -> Any?)?,
  @JvmField
  val model: String,
  @JvmField
  val mode: Int,
  @JvmField
  val json: JSONObject?,
  @JvmField
  val source: Activity2?,
  val initial: FollowUp?,
  val onDone: (() -> Any?)?,
  val onChanged: ((String) -> Unit)?,
) {
  val container = AssistUtils.newVerticalLayout(context, 1)
  val headerView = AssistUtils.newVerticalLayout(context, 1)
  val bodyView = AssistUtils.newVerticalLayout(context, 1)
  var form: FormWidget? = null
  var listener: PlanNote? = null
  var draft: OdooClientWrapper? = null
  var suggestions = emptyList<ActivityType>()
  var visibleSuggestions: List<PlanLabel> = emptyList()
  var loading = false
  var ready = false
  /** [service] as ActivityLookup calls it: run() gives the Odoo client. */
  @JvmField val onSave: Task = Task { service?.invoke() }

  init {
    container.addView(headerView)
    container.addView(bodyView)
  }

  /** The form's save, which the form's buttons call with what to do after saving. */
  var submitAction: ((ConnectionState) -> Unit)? = null

  /**
   * The activity form's editor: [model] the record's model, [resId] its id (the [mode] ActivityLookup
   * reads as the record), [prefill] the values to start from, [seedFrom] the activity being edited;
   * [onChange] redraws the form's buttons, also once the form has loaded and after a save, when
   * [onReady] runs.
   */
  constructor(
    context: Context,
    scope: CoroutineScope,
    onChange: () -> Unit,
    model: String,
    resId: Int,
    prefill: JSONObject?,
    seedFrom: Activity2?,
    prefillPlan: ServiceContainer?,
    onReady: () -> Unit,
    submit: (ConnectionState) -> Unit,
  ) : this(context, scope, FormWidget(25), model, resId, prefill, seedFrom, null, { onReady(); onChange() }, { onChange() }) {
    submitAction = submit
  }

  /** The form's record values ([EditorStore]); null until the form has loaded. */
  fun store(): EditorStore? = form?.let { f -> f.getRecord()?.let { EditorStore(f, it) } }

  /** The record a new activity links to: Odoo's default activity ([listener]); null until loaded. */
  val plan: PlanNote? get() = listener

  /**
   * Saves [values] as a new activity on [plan]'s record under plan [planId] (kept in [dir]); for
   * [mode] DONE or NEXT it is then marked done. [onDone] runs afterwards. The result is the line
   * the form shows, or why nothing was saved.
   */
  suspend fun schedule(planId: String, plan: PlanNote, values: Map<String, Any?>, dir: File, mode: ConnectionState): Result<String> {
    val said = withContext(Dispatchers.IO) {
      runCatching {
        val client = SessionManager.client()
        val result = ActivityService.runPlan(client, ActivityService.buildPlanForRecord(planId, values, client, plan), PlanStore(dir))
        if (mode != ConnectionState.NONE && result.count > 0) ActivityRepository(client).actionFeedback(result.count)
        if (!result.isEligible()) throw ApiException("VALIDATION", result.resolveName() ?: "Not saved.")
        // A new activity: Plan reads its list again when shown.
        app.activity.ActivityCounter.count++
        if (mode == ConnectionState.NONE) "Activity scheduled in Odoo (#${result.count})." else "Marked done."
      }
    }
    onDone?.invoke()
    return said
  }

  /**
   * The type is written and marked before flushPending so it is part of whatever gets flushed.
   * With no pending flush, the draft's summary and date go straight into the form. Otherwise they
   * are handled on the coroutine scope.
   */
  fun submit(activityDraft: ActivityDraft) {
    val currentForm = form ?: return
    val record = currentForm.getRecord() ?: return
    val client = draft ?: return
    val type = activityDraft.type
    if (type != null) {
      record.store.setValue(IdNameRecord(type.id, type.name), "activity_type_id")
      record.markWritten("activity_type_id")
    }
    val pending = record.flushPending() ?: return applyDefaults(record, activityDraft, currentForm)
    scope.launch { activeHandler(this@ActivityEditor, client, record, pending, activityDraft, currentForm) }
  }

  /**
   * The loading indicator replaces the whole body first, so stale fields never stay visible while
   * the load runs.
   */
  fun reload() {
    bodyView.removeAllViews()
    bodyView.addView(LoadingViews.createLoadingView(context, 3))
    scope.launch(block = BubbleControllerImpl2(this, 0))
  }

  /**
   * Missing or wrongly typed values become empty or null, and a null form gives an all-empty
   * FollowUp. Summary and due date are trimmed, but notes are kept as typed.
   */
  fun buildValues(): FollowUp {
    val values = form?.getValues() ?: emptyMap()
    val summary = (values["summary"] as? String).orEmpty().trim()
    val dueDate = (values["date_deadline"] as? String).orEmpty().trim()
    val type = values["activity_type_id"] as? IdNameRecord
    val assignee = values["user_id"] as? IdNameRecord
    val notes = values["note"] as? String ?: ""
    return FollowUp(summary, dueDate, type, assignee, notes)
  }

  companion object {
    /**
     * The date is stored as its toString() text. Both fields are marked touched before refresh so
     * the form shows them as edited values.
     */
    fun applyDefaults(record: RecordSync, activityDraft: ActivityDraft, currentForm: FormWidget) {
      record.store.setValue(activityDraft.summary, "summary")
      record.store.setValue(activityDraft.date.toString(), "date_deadline")
      record.touched.add("summary")
      record.touched.add("date_deadline")
      currentForm.refresh()
    }
  }

  // TaskReminderSection's names (as FormPanel): a cancelled load, and the loaded form.
  var cancelled: Boolean by ::loading
  val session: FormWidget? get() = form
}
