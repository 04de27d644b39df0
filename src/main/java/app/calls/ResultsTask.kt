/*
 * Finishes the save flow of a NoteComposer and offers an undo for a newly scheduled Odoo activity,
 * with the kind number choosing the step. The default kind draws one banner per save step into the
 * composer, resets the save button and, if the activity step succeeded, adds an UndoBar carrying a
 * kind 0 task. Kind 0 only re-creates the task as kind 1 and passes it to
 * OdooAdapter.executeOnBackground. Kind 1 calls OdooActivityHelper.undoFollowUp and posts the
 * outcome back to the main thread as NoteComposerTask kind 2.
 */
package app.calls

import app.capture.model.CapturePlan
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.capture.model.StepStatus
import app.capture.model.TargetRef
import app.odoo.sync2.OdooAdapter
import app.rules.OdooActivityHelper
import app.ui3.AlertBanner
import app.ui3.Tone
import app.ui3.UndoBar
import app.util.HapticFeedback

/**
 * Work for [NoteComposer] selected by [kind]: kind 0 runs kind 1 in the background, kind 1 calls
 * Odoo for the scheduled activity and hands the message back on the main thread, any other kind
 * shows the save results.
 */
class ResultsTask(
    private val composer: NoteComposer,
    private val first: Any?,
    private val second: Any?,
    private val timestamp: Long,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                val target = first as TargetRef
                val summary = second as String
                // Kind 0 makes no Odoo call itself; it passes the same target, summary and
                // timestamp to a kind 1 copy run through executeOnBackground.
                OdooAdapter.executeOnBackground(ResultsTask(composer, target, summary, timestamp, 1))
            }
            1 -> {
                val target = first as TargetRef
                val summary = second as String
                // Any exception from the undo call is turned into text by OdooErrors.describeText,
                // so a failure still produces a message for the composer.
                val message = runCatching {
                    OdooActivityHelper.undoFollowUp(
                        SessionManager.instance.client(),
                        target.model,
                        target.record.recordId,
                        summary,
                        timestamp,
                    )
                }.getOrElse { OdooErrors.describeText(it) }
                // The message goes back through postToMainThread as NoteComposerTask kind 2.
                OdooAdapter.postToMainThread(NoteComposerTask(composer, message, 2))
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val steps = first as List<StepResult>
                val helper = second as CallSavePlan
                composer.saving = false
                val context = composer.context
                // Banners from an earlier save attempt are cleared, so a retry does not stack old
                // results.
                composer.results.removeAllViews()
                for (step in steps) {
                    val detail = step.message
                    // Tone by status ordinal
                    val tone = when (step.status.ordinal) {
                        0, 1 -> Tone.Success
                        2 -> Tone.Warning
                        else -> Tone.Danger
                    }
                    val results = composer.results
                    val view = AlertBanner(
                        context,
                        tone,
                        step.label + (if (detail.isNotEmpty()) " - ".plus(detail) else ""),
                    )
                    view.layoutParams = composer.rowParams(6)
                    results.addView(view)
                }
                composer.saveBtn.setSecondary(null, false)
                composer.saveBtn.isEnabled = true
                // QUEUED counts as saved here. On an empty step list all() returns true, so the
                // composer is marked finished and shows "Done".
                val allSaved = steps.all {
                    it.status == StepStatus.DONE ||
                        it.status == StepStatus.ALREADY_DONE ||
                        it.status == StepStatus.QUEUED
                }
                if (!allSaved) {
                    // A single NEEDS_LOGIN step is enough to switch the retry label.
                    val label = if (steps.any { it.status == StepStatus.NEEDS_LOGIN }) {
                        "Try again after logging in"
                    } else {
                        "Try again"
                    }
                    composer.saveBtn.setLabel(label)
                    HapticFeedback.reject(composer.saveBtn)
                } else {
                    composer.finished = true
                    composer.saveBtn.setLabel("Done")
                    HapticFeedback.confirm(composer.saveBtn)
                }
                val plan = helper.activity
                if (plan != null) {
                    // The step is found by its exact label text. If no step has that label, or
                    // there is no target or summary, or the step is not DONE, the method returns
                    // early; the banners stay but no undo bar is added.
                    val step = steps.firstOrNull { it.label == "Next activity scheduled" } ?: return
                    val target = plan.target ?: return
                    val summary = (plan.values["summary"] as String?)?.takeUnless { it.isBlank() }
                    if (summary == null || step.status != StepStatus.DONE) return
                    val results = composer.results
                    // The undo action is a kind 0 task that reuses this save's timestamp for the
                    // undoFollowUp call.
                    val view = UndoBar(
                        context,
                        "Next activity scheduled.",
                        ResultsTask(composer, target, summary, timestamp, 0),
                    )
                    view.layoutParams = composer.rowParams(6)
                    results.addView(view)
                }
            }
        }
    }
}
