package app.ui

import app.activity3.ActivityRepository
import app.activity3.ActivityRequest
import app.activity3.ActivityService
import app.activity3.Activity2
import app.capture.model.ApiException
import app.capture.model.OdooErrors
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64

/**
 * Saves [draft]'s activity in Odoo as [mode] says: schedules [request] on the draft's record (plan
 * [planId] marks it, so a second save finds it), or marks the draft's open activity done with
 * [request]'s note, and for DONE_AND_NEXT reads what Odoo suggests next. [file], when there is one,
 * is attached to the record; [values] are the form's other values, written onto a new activity.
 * Odoo's refusal comes back as a failed [ActivityWrite]; any other failure as a failed result.
 */
internal class SaveActivityTask(
    private val draft: ActivityDraft,
    private val planId: String,
    private val request: ActivityRequest,
    private val values: Map<*, *>,
    private val file: File,
    private val mode: ActivityMode,
) : suspend (CoroutineScope) -> Result<SaveActivityTask.SavedActivity> {

    /** What Odoo answered: the activity's [id], and when it refused the write, why ([errorMessage]) and its [response]'s issues. */
    class ActivityWrite(val id: Int, val response: Response, private val error: String?) {
        fun succeeded(): Boolean = error == null
        fun errorMessage(): String? = error
        class Response(val issues: List<Issue>)
        class Issue(val detail: Detail)
        class Detail(val messages: List<String>)
    }

    /** The next activity Odoo offers after a done one: [autoScheduled] when Odoo planned it itself, else its [suggestion]. */
    class FollowUpOffer(val autoScheduled: Boolean, val suggestion: ActivityRequest?)

    class SavedActivity(val write: ActivityWrite, val scheduledActivity: Activity2?, val noteId: Int, val followUp: FollowUpOffer?)

    override suspend fun invoke(scope: CoroutineScope): Result<SavedActivity> = runCatching {
        val client = draft.host.client
        val repository = ActivityRepository(client)
        val model = draft.model.orEmpty()
        try {
            if (file.isFile) {
                client.create("ir.attachment", JSONObject().put("name", file.name).put("res_model", model).put("res_id", draft.recordId)
                    .put("datas", Base64.getEncoder().encodeToString(file.readBytes())))
            }
            when (mode) {
                ActivityMode.SCHEDULE -> {
                    val id = ActivityService.createOrUpdateFollowUp(client, planId, model, draft.recordId, request).pendingCount
                    if (values.isNotEmpty()) client.callWrite("mail.activity", "write", JSONArray().put(JSONArray().put(id)).put(JSONObject(values)))
                    SavedActivity(ActivityWrite(id, ActivityWrite.Response(emptyList()), null), repository.getActivity(id), 0, null)
                }
                ActivityMode.MARK_DONE -> {
                    val activityId = draft.activity?.id ?: error("No open activity to mark done.")
                    val noteId = repository.actionFeedback(activityId, request.note)
                    SavedActivity(ActivityWrite(activityId, ActivityWrite.Response(emptyList()), null), null, noteId, null)
                }
                ActivityMode.DONE_AND_NEXT -> {
                    val activityId = draft.activity?.id ?: error("No open activity to mark done.")
                    val next = repository.feedbackAndScheduleNext(activityId, request.note)
                    // Odoo's context for the next activity prefills the new draft.
                    val suggestion = next.json?.let {
                        ActivityRequest(it.optString("default_summary"), it.optString("default_date_deadline"), null, null, "")
                    }
                    SavedActivity(ActivityWrite(activityId, ActivityWrite.Response(emptyList()), null), null, 0, FollowUpOffer(next.success, suggestion))
                }
            }
        } catch (e: ApiException) {
            val issues = listOf(ActivityWrite.Issue(ActivityWrite.Detail(listOf(e.detail).filter { it.isNotBlank() })))
            SavedActivity(ActivityWrite(0, ActivityWrite.Response(issues), OdooErrors.describeText(e)), null, 0, null)
        }
    }
}
