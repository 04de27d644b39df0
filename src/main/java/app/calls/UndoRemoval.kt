package app.calls

import app.activity2.PlanCache
import app.activity2.TodayItem
import app.activity3.ActivityRepository
import app.capture.model.OdooErrors
import app.ui.PageRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Undo of a removed Today row: runs [undo] against Odoo, then shows [item] again in account
 * [key]'s Today data and redraws the page ([job]); a failed undo is shown instead.
 */
internal class UndoRemoval(
    private val job: PageRunner,
    private val key: String,
    private val item: TodayItem,
    private val undo: (ActivityRepository) -> Any?,
) : () -> Unit {
    override fun invoke() {
        job.host.getScope().launch {
            val result = withContext(Dispatchers.IO) { runCatching { undo(ActivityRepository(job.host.getClient())) } }
            result.exceptionOrNull()?.let { job.host.showMessage(OdooErrors.describeText(it)); return@launch }
            PlanCache.current().unmarkHandled(key, item, null)
            (job.onChanged as? Function0<*>)?.invoke()
        }
    }
}
