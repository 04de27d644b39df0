package app.ui

import app.activity3.Activity2
import app.activity3.ActivityDraft
import app.activity3.ActivityType
import app.activity3.OdooClientWrapper
import app.activity3.PlanNote
import android.content.Context
import app.domain2.RecordSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.capture.model.FollowUp
import app.capture.model.IdNameRecord
import org.json.JSONObject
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
  val model: String,
  val mode: Int,
  val json: JSONObject?,
  val source: Activity2?,
  val initial: FollowUp?,
  val onDone: (() -> Any?)?,
  val onChanged: ((FollowUp) -> Unit)?,
) {
  val container = AssistUtils.newVerticalLayout(context, 1)
  val headerView = AssistUtils.newVerticalLayout(context, 1)
  val bodyView = AssistUtils.newVerticalLayout(context, 1)
  var form: FormWidget? = null
  var listener: PlanNote? = null
  var draft: OdooClientWrapper? = null
  var suggestions = emptyList<ActivityType>()
  var visibleSuggestions = suggestions
  var loading = false
  var ready = false

  init {
    container.addView(headerView)
    container.addView(bodyView)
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
}
