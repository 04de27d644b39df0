package actions

import app.capture.model.OdooErrors
import app.odoo.sync.StageOption
import app.form.PrefStore
import app.ui.RecordPage
import app.ui.TaskPanel
import app.ui.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * [kind] 15: moves the record of a page to a stage: writes stage_id in Odoo off the main thread,
 * then closes the stage list and reads the record again; a failure is shown in the user's words.
 * [kind] 13: the chosen account becomes the Google Tasks account and the Tasks panel redraws.
 */
class CoroutineAction(
    private val target: Any?,
    private val argument: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 13) {
            val panel = target as TaskPanel
            withContext(Dispatchers.IO) { PrefStore(panel.env.host.context, 1).setAccountEmail(argument as String) }
            panel.env.poller?.run()
            return
        }
        val page = target as RecordPage
        val stage = argument as StageOption
        val client = page.host.client
        val result = withContext(Dispatchers.IO) {
            runCatching {
                client.callKw(page.model, "write", JSONArray().put(JSONArray().put(page.recordId)).put(JSONObject().put("stage_id", stage.id)), write = true)
            }
        }
        page.moving = false
        result.onSuccess {
            page.expanded = false
            page.tags = null
            page.host.scope.launch(block = SyncTask(page))
        }.onFailure { page.host.setTitle(OdooErrors.describeText(it)) }
        page.render()
    }
}
