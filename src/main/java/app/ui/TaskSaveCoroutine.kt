/*
 * Loads a record's data, messages and open tasks in parallel and condenses the messages into short
 * "author: body" lines. saveTask runs RemoteSyncTask on the IO dispatcher and turns its result
 * into rows in the capture controller's container. A failed or ineligible save re-arms the target
 * button as Retry. A successful one adds the read-back details and an Undo link, and points the
 * button at a page action.
 */
package app.ui

import android.widget.TextView
import app.calls.CaptureController
import app.capture.model.OdooClient
import app.velmelor.truncate
import app.util.htmlToText
import app.util.stripCodeMarkers
import app.util.totalCreatedTasks
import app.util.ViewFactory.createClickableText
import app.util.ViewFactory.setDimmed
import app.util.ViewFactory.setMargins
import app.ui.TaskUndo as TaskAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class TaskSaveCoroutine(
    private val record: RecordPage? = null,
    private val client: OdooClient? = null,
    private val saveState: SaveState? = null,
    private val page: PageHost? = null,
    private val taskName: String? = null,
    private val cache: Map<*, *>? = null,
    private val attachmentFile: File? = null,
    private val controller: CaptureController? = null,
    private val target: TextView? = null,
    private val owner: FormWidget? = null,
) {
    /**
     * All three loads start at once in the caller's scope. The record result is awaited last, so
     * it keeps loading while messages are summarised.
     */
    suspend fun loadAndSummarize(scope: CoroutineScope): Triple<Any?, List<String>, List<JSONObject>> {
        val recordJob = scope.async(block = LoadRecordData(record, client, 2))
        val messagesJob = scope.async(block = LoadRecordData(record, client))
        val tasksJob = scope.async(block = LoadRecordData(record, client, 0))
        // A null result counts as an empty list.
        val messages = messagesJob.await() as JSONArray?
        val tasks = tasksJob.await() as JSONArray?
        val summary: List<String> = (0 until (messages?.length() ?: 0))
            .mapNotNull { messages!!.optJSONObject(it) }
            .map { message ->
                val author = ModelRegistry.nameOf(message.opt("author_id"))
                    .ifBlank { "Odoo" }
                // optString gives an empty string for a missing body, and the literal text "false"
                // is also treated as no body.
                val raw = message.optString("body")
                val body =
                    if (raw == null || raw.isBlank() || raw == "false") ""
                    else truncate(160, htmlToText(raw).stripCodeMarkers())
                "$author: $body"
            }
            .filter { it.length > 8 }
        val recordData = recordJob.await()
        val openTasks: List<JSONObject> =
            (0 until (tasks?.length() ?: 0)).mapNotNull { tasks!!.optJSONObject(it) }
        return Triple(recordData, summary, openTasks)
    }

    /**
     * Needs saveState, controller and target set, and owner too when the task comes back
     * ineligible, or the non-null assertions throw.
     */
    suspend fun saveTask() {
        val result = withContext(
            Dispatchers.IO,
            RemoteSyncTask(page, taskName, cache, attachmentFile, 5)
        )
        // Cleared before any outcome is shown, so either result leaves the save runnable again.
        saveState!!.inProgress = false
        val controller = controller!!
        val target = target!!
        // A failure adds an error row and re-enables the button at full opacity as Retry.
        result.exceptionOrNull()?.let { error ->
            controller.container.addView(
                controller.buildResultRow(CaptureController.getErrorMessage(error), false)
            )
            target.isEnabled = true
            target.alpha = 1f
            target.text = "Retry"
        }
        result.onSuccess { (first, second) ->
            if (!first.isEligible()) {
                controller.container.addView(
                    controller.buildResultRow(first.resolveName() ?: "Not saved.", false)
                )
                val section = owner!!.buildView(first.resolveName())
                if (section != null) {
                    controller.scrollToBottom(section)
                }
                target.isEnabled = true
                target.alpha = 1f
                target.text = "Retry"
            } else {
                totalCreatedTasks++
                controller.container.addView(
                    controller.buildResultRow("Task saved in Odoo (#${first.taskId}).", true)
                )
                if (second != null) {
                    // Only non-empty fields are joined with " · ". For example, name, stage and
                    // two users give "Read back from Odoo: Fix · Done · 3, 7".
                    controller.container.addView(
                        controller.buildInfoRow(
                            "Read back from Odoo: " + second.name +
                                (if (second.descriptionHtml.isNotEmpty()) " · " + second.descriptionHtml else "") +
                                (if (second.stageName.isNotEmpty()) " · " + second.stageName else "") +
                                (if (second.userIds.isNotEmpty()) " · " + second.userIds.joinToString(", ") else "")
                        )
                    )
                }
                // The button stays dimmed and now runs PageAction instead of saving again. An Undo
                // link with an 8 margin follows the results.
                target.text = "Done"
                setDimmed(target, true)
                target.setOnClickListener(PageAction(page, 2))
                val undo = createClickableText(
                    controller.context,
                    "Undo",
                    false,
                    TaskAction(page, first, controller, 3),
                )
                setMargins(undo, controller.context, 8)
                controller.container.addView(undo)
            }
        }
    }

}
