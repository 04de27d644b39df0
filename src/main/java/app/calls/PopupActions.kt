package app.calls

import app.activity3.ActivityRepository
import app.capture.model.SessionManager
import app.odoo.sync2.OdooAdapter
import app.ui3.Tone
import odoo.ActivityItem
import outbox.DraftUtils

/**
 * The two buttons under one open activity in the note sheet's activity box (ActionDispatcher 11):
 * [kind] 0 "Done + note" marks [activity] done with the sheet's note as its feedback, 1
 * "Reschedule" moves its deadline to the sheet's follow-up date. Both write off the main thread,
 * then show the outcome and read the activity list again (SaveCallLambda 8).
 */
class PopupActions(
    val composer: NoteComposer,
    val activity: ActivityItem,
    val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        val model = composer.model
        val note = model.summaryText()
        // Read on the main thread, before the write starts.
        val day = DraftUtils.parseDate(model.followUp.dateText)
        if (kind == 1 && day == null) {
            composer.showResult("Pick a follow-up date first.", Tone.Warning)
            return Unit
        }
        OdooAdapter.executeOnBackground {
            val failure = try {
                val repository = ActivityRepository(SessionManager.fallbackInstance.client())
                if (kind == 0) repository.actionFeedback(activity.id, note) else repository.setDeadline(activity.id, day!!)
                null
            } catch (e: Exception) {
                e
            }
            OdooAdapter.postToMainThread {
                if (failure != null) composer.showResult("Could not update the activity: " + (failure.message ?: failure.javaClass.simpleName), Tone.Danger)
                else composer.showResult(if (kind == 0) "Marked done: ${activity.summary}" else "Moved to $day: ${activity.summary}", Tone.Success)
                OdooAdapter.executeOnBackground(SaveCallLambda(composer, 8))
            }
        }
        return Unit
    }
}
