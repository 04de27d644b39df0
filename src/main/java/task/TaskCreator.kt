package task

import app.capture.model.CapturePlan
import app.capture.model.OdooClient
import app.capture.model.PlanStore
import app.capture.model.SaveHelper
import app.capture.model.SaveOptions
import app.capture.model.SaveSteps
import app.capture.model.SourceInfo
import app.capture.model.StepStatus
import org.json.JSONObject

/** Saves a task typed into the app's task form as one capture plan (RemoteSyncTask 5). */
object TaskCreator {
    /** A typed task carries no captured source, link, details or screenshot. */
    val defaultFields = SaveOptions(includeSource = false, includeUrl = false, includeDetails = false, embedScreenshot = false)

    /** The form's values, keyed by the task's Odoo fields, as the plan's write values; null entries are left out. */
    fun toViewDefaults(values: Map<String, Any?>): JSONObject {
        val out = JSONObject()
        for ((key, value) in values) if (value != null) out.put(key, value)
        return out
    }

    /** The source of a task typed by the signed-in user in the app. */
    fun targetFor(client: OdooClient): SourceInfo =
        SourceInfo(
            appLabel = "Task",
            capturedAtMillis = System.currentTimeMillis(),
            capturedBy = client.userName,
            originalText = "",
            manual = true,
            method = "Task form",
        )

    fun create(client: OdooClient, plan: CapturePlan, store: PlanStore): TaskFeedback =
        TaskFeedback(SaveHelper.save(client, plan, store) {})

    /** Reads one field of the record back from Odoo (the value it stored); null when the record is gone. */
    fun refreshField(client: OdooClient, model: String, id: Int, field: String): Any? =
        client.read(model, listOf(id), listOf(field)).optJSONObject(0)?.opt(field)
}

/** The outcome of a task save: the created task's id, or what kept it from being saved. */
class TaskFeedback(val steps: SaveSteps) {
    val id: Int
        get() = steps.mainStep?.value?.let { if (it.targetId != 0) it.targetId else it.recordId } ?: 0
    val taskId: Int get() = id

    fun isCreated(): Boolean = steps.mainStep?.value?.status == StepStatus.DONE && id > 0
    fun isEligible(): Boolean = isCreated()

    /** The main step's error text, else the save's summary; null once the task is created. */
    fun resolveName(): String? =
        if (isCreated()) null else steps.mainStep?.value?.error?.takeIf { it.isNotEmpty() } ?: steps.saveSummary()
}
