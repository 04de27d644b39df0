package app.ui

import app.calls.ConversationView
import app.ui.PanelAction
import app.util.ModelNames
import app.activity.SessionStats
import com.synoria.capture.assist.AssistExtractionInput
import app.overlay.ExtractionModel
import app.address.Extraction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.activity3.ActivityRequest
import java.io.File
import java.util.Locale

/**
 * ScheduleActivityContinuation's cases 0 (the activity save) and 2 (the extraction search), moved
 * unchanged: nothing builds them, and ActivityDraft (app.ui), SaveActivityTask, ActivityMode,
 * ActivityOptions, SessionStats, ActivityRequest, ZContext, ExtractTask, ExtractionModel and
 * PanelAction exist nowhere.
 */
@Suppress("UNCHECKED_CAST")
class ScheduleActivityContinuation2(
    var receiver: Any?,
    val label: Any?,
    val text: Any?,
    var view: Any?,
    val binding: Any?,
    val host: Any?,
    val layout: Any?,
    val caseId: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (caseId) {
            0 -> {
                runActivityCase()
            }
            else -> {
                runSearchCase()
            }
        }
    }

    private suspend fun runActivityCase() {
        val host = receiver as ActivityDraft
        val outcome = withContext(
            Dispatchers.IO,
            SaveActivityTask(
                host,
                label as String,
                text as ActivityRequest,
                view as Map<*, *>,
                binding as File,
                this.host as ActivityMode,
            ),
        )
        // The flags are cleared before either outcome is handled, so buttons refreshed below see
        // the save as finished.
        host.saving = false
        host.busyLabel = ""
        outcome.exceptionOrNull()?.let {
            host.c.messages.addView(host.c.bubble(ConversationView.describe(it), false))
            host.updateButtons()
        }
        val options = layout as ActivityOptions
        val mode = this.host as ActivityMode
        outcome.onSuccess { saved ->
            val write = saved.write
            // A completed call can still carry a failed write. The general error comes first, then
            // one row per message from issues that have any.
            if (!write.succeeded()) {
                host.c.messages.addView(host.c.bubble(write.errorMessage() ?: "Not saved.", false))
                val withMessages = write.response.issues.filter { it.detail.messages.isNotEmpty() }
                for (issue in withMessages) {
                    for (message in issue.detail.messages) {
                        host.c.messages.addView(host.c.issueRow(message))
                    }
                }
                options.errorHelp?.helpCardFor(write.errorMessage())?.let { host.c.appendCard(it) }
                host.updateButtons()
            } else {
                SessionStats.savedCount++
                host.saved = true
                host.updateButtons()
                when (mode) {
                    ActivityMode.SCHEDULE -> {
                        host.c.messages.addView(host.c.bubble("Activity scheduled in Odoo (#${write.id}).", true))
                        saved.scheduledActivity?.let { activity ->
                            for (row in host.c.activityViews(activity)) {
                                host.c.messages.addView(row)
                            }
                        }
                        host.closeAfterSuccess()
                    }
                    ActivityMode.MARK_DONE -> {
                        val record = ModelNames.labelFor(host.model ?: "").lowercase(Locale.ROOT)
                        // A noteId of 0 or less is shown as "added" instead of a number.
                        val note = if (saved.noteId > 0) "#${saved.noteId}" else "added"
                        host.c.messages.addView(
                            host.c.bubble("Logged as done on the $record (note $note in the chatter).", true)
                        )
                        host.closeAfterSuccess()
                    }
                    ActivityMode.DONE_AND_NEXT -> {
                        val followUp = saved.followUp
                        // A follow-up that Odoo did not schedule itself opens a new draft
                        // prefilled with the suggestion. This form is replaced, not closed.
                        if (followUp != null && !followUp.autoScheduled) {
                            host.host.show(
                                ActivityDraft(
                                    host.model,
                                    host.recordId,
                                    host.recordName,
                                    followUp.suggestion,
                                    null,
                                    origin = host.origin,
                                )
                            )
                        } else {
                            host.c.messages.addView(host.c.bubble("Done. Odoo scheduled the next activity for you.", true))
                            host.closeAfterSuccess()
                        }
                    }
                }
            }
        }
    }

    private suspend fun runSearchCase() {
        val zContext = receiver as ZContext
        val queryStr = binding as String
        val searchData = withContext(
            Dispatchers.Default,
            ExtractTask(zContext, host as AssistExtractionInput, queryStr, layout as ExtractionModel),
        ) ?: Extraction()

        // Results apply only while the screen is attached and this run's key still matches the
        // latest request. A newer request leaves stale results unused.
        if (zContext.hostActivity != null && zContext.requestKey == label as String?) {
            zContext.extracting = false
            zContext.extraction = searchData
            zContext.renderExtraction()

            zContext.views.suggestions.removeAllViews()
            zContext.views.extractButton.isEnabled = true
            (text as ActionTask2).finish()
            (view as PanelAction).dismiss()

            // If the text changed during extraction, the suggestion is dropped because it was
            // based on the old query.
            if (zContext.inputField().text.toString() != queryStr) {
                zContext.showSuggestion(null)
            }
            zContext.updateSaveButton()
        }
    }

}
