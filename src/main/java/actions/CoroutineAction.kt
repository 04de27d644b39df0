package actions

import app.capture.model.OdooErrors
import app.odoo.sync.StageOption
import app.ui.RecordPage
import app.ui.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves the record of [page] to [stage] ([kind] 15, the only one built): writes stage_id in Odoo
 * off the main thread, then closes the stage list and reads the record again; a failure is shown
 * in the user's words.
 */
class CoroutineAction(
    private val page: RecordPage,
    private val stage: StageOption,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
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
