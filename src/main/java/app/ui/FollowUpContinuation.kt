package app.ui

import app.action.QuietScreen
import app.activity2.LeadRow
import app.capture.model.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The quiet list's follow-up pick (DialogClickListener): [request] runs with the client off the
 * main thread ([progress], when not empty, is the title meanwhile), then [onDone] and the title
 * from [message], which reads what the request stored. A failure shows as the list's error, as in
 * QuietScreen.runRecordAction.
 */
internal class FollowUpContinuation(
    private val screen: QuietScreen,
    private val message: () -> Any?,
    private val progress: String,
    private val onDone: () -> Unit,
    private val request: (Any?) -> Any?,
    private val lead: LeadRow,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (progress.isNotEmpty()) screen.host.setTitle(progress)
        runCatching { withContext(Dispatchers.IO) { request(SessionManager.client()) } }.fold(
            { onDone(); screen.host.setTitle(message().toString()) },
            { screen.error = it.message ?: "Could not change the record." },
        )
        screen.render()
    }
}
