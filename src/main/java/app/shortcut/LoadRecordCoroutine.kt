/*
 * Runs one blocking call on Dispatchers.IO and applies its outcome on the caller's dispatcher.
 * Each constructor sets a mode and stores its arguments in untyped fields, which invoke casts back
 * by mode. Mode 0 loads form values for the RecordFormScreen held in the ScreenCallbacks and
 * re-renders that screen. Mode 1 undoes a follow-up for a lead row and shows the outcome as the
 * host's title.
 */
package app.shortcut

import app.activity2.LeadRow
import app.domain2.FieldDef
import app.activity3.PlanStatusEntry
import app.ui.StatusMessage
import app.activity.FollowUpActions
import app.activity3.FollowUpStatus
import app.capture.model.SessionManager
import app.ui.ActionDispatcher5
import app.menu.ErrorMessages
import app.home.ScreenCallbacks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background work whose result is applied to a screen: the values of a
 * [RecordFormScreen] (first constructor) or a message shown through a
 * screen's host (second constructor).
 */
class LoadRecordCoroutine {
    private var mode = 0
    private var payload: Any? = null
    private var target: Any? = null
    private var argument: Any? = null

    constructor(callbacks: ScreenCallbacks, request: ActionDispatcher5) {
        mode = 0
        target = callbacks
        argument = request
    }

    internal constructor(page: BaseScreen, entry: PlanStatusEntry, row: LeadRow) {
        mode = 1
        target = page
        argument = entry
        payload = row
    }

    suspend operator fun invoke() {
        when (mode) {
            0 -> {
                val callbacks = target as ScreenCallbacks
                val result = runCatching {
                    withContext(Dispatchers.IO) { (argument as ActionDispatcher5)() }
                }
                val host = callbacks.target as RecordFormScreen
                // loading is cleared on both success and failure. If the call returns null and no
                // error is set, the next render starts another fetch.
                host.loading = false
                result.onSuccess { values ->
                    @Suppress("UNCHECKED_CAST")
                    host.formValues = values as Map<String, FieldDef>?
                }
                // A failure sets loadError but keeps any earlier formValues, and render checks
                // formValues first.
                result.exceptionOrNull()?.let { throwable ->
                    host.loadError = ErrorMessages.describe(throwable)
                }
                host.render()
            }

            else -> {
                val result = withContext(Dispatchers.IO) {
                    runCatching { (argument as PlanStatusEntry)(payload as LeadRow) }
                }
                val message: StatusMessage? = result.getOrNull()
                val host = (target as BaseScreen).host
                // A thrown error or a null result shows this fixed fallback text.
                host.setTitle(message?.text ?: "Could not check Odoo. Nothing was removed.")
            }
        }
    }
}

/**
 * The second constructor's check: takes back this follow-up on [row]'s record
 * (FollowUpActions.undoFollowUp removes an activity the save created) and says what happened.
 */
private operator fun PlanStatusEntry.invoke(row: LeadRow): StatusMessage {
    FollowUpActions.undoFollowUp(SessionManager.client(), this, row.model, row.id)
    // The message depends only on status after the undo call: CREATED gives the first text, and
    // any other status gives the second.
    return if (status == FollowUpStatus.CREATED) StatusMessage(true, "Follow-up removed.")
    else StatusMessage(true, "Nothing was removed: the activity was there before.")
}
