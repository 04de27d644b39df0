package app.ui

import app.action.QuietScreen
import app.activity2.LeadRow
import app.capture.model.OdooClient
import kotlinx.coroutines.CoroutineScope

/**
 * A quiet-list record action launched from a dialog (ItemClickHandler's Mark lost): runs [request]
 * through [screen]'s runRecordAction, which shows [progress] first, then [message], and applies
 * [onDone] once it went through.
 */
internal class LeadActionJob(
    private val screen: QuietScreen,
    private val progress: String?,
    private val message: String,
    private val request: (OdooClient, LeadRow) -> Any?,
    private val onDone: (QuietScreen) -> Unit,
    private val lead: LeadRow,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        screen.runRecordAction(progress, message, request, onDone, lead)
    }
}
