package app.calls

import app.ui.ScreenPage
import app.velmelor.ActivityItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Home's "Do first" row (ActionClickListener 23, kind 19): the record of [task] opens in Odoo's web
 * client. The client is got off the main thread: the connection store decrypts the saved key
 * for it.
 */
class PanelJob(
    private val panel: ScreenPage,
    private val task: ActivityItem,
    private val completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val host = panel.host
        val url = withContext(Dispatchers.IO) { host.client().recordUrl(task.recordId, 0, task.model) }
        host.openUrl(url)
    }
}
