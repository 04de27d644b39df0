package app.calls

import app.capture.model.Mode
import app.ui.CaptureFormPanel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The capture form's connection change (ActionHandler kind 1, kind 12): once the connection to Odoo is back, the
 * queued saves are sent again.
 */
class EventTask(
    private val panel: CaptureFormPanel,
    private val mode: Mode,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (mode == Mode.CONNECTED) panel.retryQueue()
    }
}
