/*
 * Builds and saves Odoo activity and meeting plans, and keeps one marker-tagged follow-up activity
 * per plan. buildActivityJson turns form values into create parameters. buildPlanForRecord and
 * buildLinkedPlan add the target record and wrap those parameters in a CapturePlan, with a fresh
 * SourceInfo from createPlanDraft. runPlan logs in when needed and saves such a plan through
 * SaveHelper. createOrUpdateFollowUp finds an earlier follow-up by a per-plan marker in its note,
 * then moves it, reuses it or creates a new one, while update writes a patch off the main thread
 * and bumps ActivityCounter.
 */
package app.activity3

import app.capture.model.ApiException
import app.capture.model.CaptureMode2
import app.capture.model.CapturePlan
import app.capture.model.FollowUp
import app.capture.model.MarkerHtml
import app.capture.model.OdooClient
import app.capture.model.OdooModels
import app.capture.model.PlanStore
import app.capture.model.RecordRef
import app.capture.model.SaveHelper
import app.capture.model.SaveOptions
import app.capture.model.SourceInfo
import app.capture.model.StepStatus
import app.domain2.NoteBundle
import app.activity3.PlanNote as ModelInfo
import app.activity3.PlanRecord as IdNameRecord
import app.activity.ActivityCounter
import app.activity.htmlToText
import outbox.DraftUtils
import org.json.JSONObject

object ActivityService {
    /** The object itself, under the name Java callers read. */
    @JvmField val instance: ActivityService = this

    /**
     * Pattern of the marker text; normalizeStoredField removes every match of it from a stored
     * field.
     */
    val stripper: Regex = MarkerHtml.markerRegex
    /**
     * Shared by every plan built here: first argument false and no expected company id.
     */
    val defaultSaveOptions = SaveOptions(false, expectCompanyId = null)

    /**
     * Reads one field (name) of one record (model variable, id value), removes every marker match
     * and writes back only when that changed something. A value with no visible text after
     * HTML-to-text conversion is written as false, so Odoo clears the field. An ApiException from
     * the read or the write is swallowed, so the field is then simply left as it was.
     */
    @JvmStatic
    fun normalizeStoredField(client: OdooClient, variable: String, value: Int, name: String) {
        try {
            val row = client.read(variable, listOf(value), listOf(name)).optJSONObject(0)
            // A missing row, a missing field or a non-string value (Odoo sends false for empty
            // fields) counts as empty, which matches its normalized form, so nothing is written.
            val current = (row?.opt(name) as? String).orEmpty()
            val normalized = stripper.replace(current, "")
            if (normalized == current) return
            client.callWrite(variable, "write", DraftUtils.jsonArray(DraftUtils.jsonArray(value), DraftUtils.jsonObject(name to (if (htmlToText(normalized).isBlank()) false else normalized))))
        } catch (ignored: ApiException) {
        }
    }

    /**
     * Prefixes "p" to the random hex string from DraftUtils.randomHex(8).
     */
    fun newRandomId(): String = "p" + DraftUtils.randomHex(8)

    /**
     * Turns form values into activity create parameters. A NoteBundle under _odoo_vals takes
     * precedence and is copied by reparsing its values' string form. Otherwise the map must
     * contain a summary or date_deadline key, even a blank one. Blank strings are left out and
     * other strings are trimmed, while the activity type and the user are sent as bare ids.
     * Example: summary "  Call " with date_deadline "" gives {summary: "Call"}.
     */
    fun buildActivityJson(vals: Map<String, Any?>): JSONObject {
        val replacement = vals["_odoo_vals"]
        val odooVals = replacement as? NoteBundle
        if (odooVals != null) return JSONObject(odooVals.values.toString())
        var result: JSONObject? = null
        if (vals.containsKey("summary") || vals.containsKey("date_deadline")) {
            result = JSONObject().apply {
                val sequence = (vals["activity_type_id"] as? RecordRef)
                if (sequence != null) put("activity_type_id", sequence.id)
                val summaryValue = vals["summary"] as? String
                val summary = summaryValue?.trim()?.takeIf { it.isNotEmpty() }
                if (summary != null) put("summary", summary)
                val deadlineValue = vals["date_deadline"] as? String
                val dateDeadline = deadlineValue?.trim()?.takeIf { it.isNotEmpty() }
                if (dateDeadline != null) put("date_deadline", dateDeadline)
                val user = vals["user_id"] as? RecordRef
                if (user != null) put("user_id", user.id)
            }
        }
        // result is null only when neither key exists, which is read as a form that has not
        // loaded.
        return result ?: throw ApiException("VALIDATION", "The form has not loaded yet.")
    }

    /**
     * Logs in while uid is still 0, saves with a no-op callback and returns the saved result with
     * the plan's source URL (empty when null). The count comes from the main step and is 0 unless
     * that step exists and finished DONE.
     */
    @JvmStatic
    fun runPlan(client: OdooClient, plan: CapturePlan, store: PlanStore): PlanRunResult {
        if (client.uid == 0) client.login()
        val saved = SaveHelper.save(client, plan, store) { }
        val steps = saved.mainStep()
        val result = steps?.outcome
        return PlanRunResult(saved, plan.source.url.orEmpty(), if (result != null && result.status == StepStatus.DONE) result.count else 0)
    }

    /**
     * Attaches the activity to rc with no check: rc.kind becomes res_model_id and rc.label becomes
     * res_id, unlike buildLinkedPlan, which links only a positive id.
     */
    fun buildPlanForRecord(planId: String, vals: Map<String, Any?>, client: OdooClient, rc: ModelInfo): CapturePlan {
        val params = buildActivityJson(vals)
        params.put("res_model_id", rc.kind)
        params.put("res_id", rc.label)
        return CapturePlan(planId, ActivityModels.planActivityModel, vals, createPlanDraft(client), null, null, CaptureMode2.NEW, null, null, emptyList(), null, defaultSaveOptions, params)
    }

    /**
     * Builds a meeting-model plan; the parameters point at noteInfo only when it is given and its
     * label is a positive id, so 0 or a negative label leaves the plan unlinked.
     */
    fun buildLinkedPlan(planId: String, vals: Map<String, Any?>, client: OdooClient, noteInfo: ModelInfo?): CapturePlan {
        val params = buildActivityJson(vals)
        if (noteInfo != null) {
            val resId = noteInfo.label
            if (resId > 0) {
                params.put("res_model_id", noteInfo.kind)
                params.put("res_id", resId)
                // A crm.lead target also sets opportunity_id to the same record id.
                if (noteInfo.id == "crm.lead") params.put("opportunity_id", resId)
            }
        }
        return CapturePlan(planId, OdooModels.meetingModel, vals, createPlanDraft(client), null, null, CaptureMode2.NEW, null, null, emptyList(), null, defaultSaveOptions, params)
    }

    /**
     * Keeps a single follow-up activity per plan on the record model/resId. An existing one whose
     * deadline and the new due date are both non-blank and differ is moved (MOVED, old deadline
     * returned). Any other existing one is left untouched (ALREADY_THERE). With none found, a new
     * one is created (CREATED).
     */
    fun createOrUpdateFollowUp(client: OdooClient, planId: String, model: String, resId: Int, followUp: FollowUp): FollowUpResult {
        val fields = listOf("id", "date_deadline", "create_uid", "note")
        val newKey = followUp.dueDate
        // Marker written into the note so the follow-up of this plan can be found again
        val deferred = "[OQC-OP:$planId.follow]"
        // Case-insensitive search for the marker inside the HTML note, on this model and record
        // only, with a limit of one, so with several matches only the first returned is used.
        val rows = client.searchRead("mail.activity", DraftUtils.jsonArray(DraftUtils.jsonArray("res_model", "=", model), DraftUtils.jsonArray("res_id", "=", resId), DraftUtils.jsonArray("note", "ilike", deferred)), fields, 1)
        val active = rows.optJSONObject(0)?.let { row ->
            val activityId = row.getInt("id")
            val kept = row.optString("date_deadline")
            // create_uid comes as an [id, name] pair; a missing pair gives 0.
            val owner = row.optJSONArray("create_uid")?.optInt(0) ?: 0
            IdNameRecord(activityId, owner, resId, kept, model, row.optString("note"))
        }
        if (active != null) {
            val kept = active.recordName
            // If either date is blank, nothing is written even when they differ.
            if (!kept.isBlank() && !newKey.isBlank() && kept != newKey) {
                client.callWrite("mail.activity", "write", DraftUtils.jsonArray(DraftUtils.jsonArray(active.recordId), DraftUtils.jsonObject("date_deadline" to newKey)))
                return FollowUpResult(active.recordId, FollowUpStatus.MOVED, deferred, followUp.dueDate, kept)
            }
            // The reported date falls back to the new due date when the stored one is blank.
            return FollowUpResult(active.recordId, FollowUpStatus.ALREADY_THERE, deferred, if (kept.isBlank()) newKey else kept, "")
        }
        // res_model_id takes a model id rather than the model name, so it is looked up through
        // ActivityRepository.
        val label = ActivityRepository(client).recordInfo(resId, model).modelId
        val message = if (followUp.summary.isBlank()) "Follow up" else followUp.summary
        // Assigns the follow-up's user, else the session uid, logging in first if uid is still 0.
        val status = followUp.user?.id ?: run {
            if (client.uid == 0) client.login()
            client.uid
        }
        val text = followUp.text
        // Escapes and trims the text, then wraps it in one paragraph with newlines as <br/>, e.g.
        // "a\nb" becomes <p>a<br/>b</p>. Blank text gives an empty body, which still receives the
        // marker so the search above can find it.
        val name = if (text.isBlank()) "" else "<p>" + DraftUtils.escapeHtml(text.trim()).replace("\n", "<br/>") + "</p>"
        val abort = MarkerHtml.insertMarker(name, deferred)
        val invoices = DraftUtils.jsonObject("res_model_id" to label, "res_id" to resId, "summary" to message, "date_deadline" to newKey, "user_id" to status, "note" to abort)
        val iterator = followUp.activityType
        if (iterator != null) invoices.put("activity_type_id", iterator.id)
        val activityId = client.create("mail.activity", invoices)
        return FollowUpResult(activityId, FollowUpStatus.CREATED, deferred, followUp.dueDate, "")
    }

    /**
     * Source record for plans made here: a manual capture stamped with the current time and the
     * client's URL, with empty author and text.
     */
    fun createPlanDraft(client: OdooClient): SourceInfo {
        return SourceInfo("Odoo Quick Capture - Plan", capturedAtMillis = System.currentTimeMillis(), url = client.url, capturedBy = "", manual = true, originalText = "")
    }

    /** A fresh plan id for a new activity ([newRandomId]). */
    fun newPlanId(): String = newRandomId()

    /** Writes [patch] onto the existing [activity] (mail.activity) in Odoo, off the main thread; the result is the
     *  line the form shows, or the failure. */
    suspend fun update(client: OdooClient, activity: Activity2, patch: JSONObject): Result<String> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Any exception, the write's included, becomes a failed Result rather than being
            // thrown; the counter is bumped only after a successful write.
            runCatching {
                client.callWrite("mail.activity", "write", DraftUtils.jsonArray(DraftUtils.jsonArray(activity.id), patch))
                // A changed activity: Plan reads its list again when shown.
                ActivityCounter.count++
                "Activity updated in Odoo."
            }
        }
}
