package app.ui

import app.calls.PlanItemTask
import app.calls.UndoRemoval
import app.activity2.PlanItemHolder
import app.activity2.TodayData
import app.ui3.Tone
import app.form.PlanCache
import android.widget.LinearLayout
import java.time.LocalDate
import app.capture.model.OdooErrors
import com.synoria.capture.widget.LazyWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ScheduleActivityContinuation's case 4 (the undo) with its constructor, moved unchanged: nothing
 * builds it, and PlanItemHolder, PlanItemTask, UndoRemoval, PlanCache.current().restore and
 * PayloadHolder's onChanged/showBanner/host exist nowhere.
 */
@Suppress("UNCHECKED_CAST")
internal class ScheduleActivityContinuation3(
    var receiver: Any?,
    val label: Any?,
    val text: Any?,
    var view: Any?,
    val binding: Any?,
    val host: Any?,
    val layout: Any?,
    val caseId: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Fills the slots for the undo case. caseId 4 has no branch of its own and reaches it through
     * else.
     */
    constructor(
        key: String,
        item: PlanItemHolder,
        day: TodayData,
        panel: PayloadHolder,
        container: LinearLayout,
        action: Function2<*, *, *>,
        date: LocalDate,
    ) : this(item, key, day, panel, container, action, date, 4)

    override suspend fun invoke(scope: CoroutineScope) {
        when (caseId) {
            else -> {
                runUndoCase()
            }
        }
    }

    private suspend fun runUndoCase() {
        val layoutContainer = binding as LinearLayout
        val ctx = receiver as PlanItemHolder
        val itemIdStr = label as String
        val job = view as PayloadHolder
        val outcome = withContext(Dispatchers.IO, PlanItemTask(host as Function2<*, *, *>, layout as LocalDate))
        val undoResult = outcome.getOrNull()

        // A failed removal restores the row in the cache and redraws, which is why the banner says
        // the row is back.
        if (undoResult == null) {
            PlanCache.current().restore(itemIdStr, ctx, text as TodayData)
            (job.onChanged as () -> Any?).invoke()
            val exception = outcome.exceptionOrNull() ?: RuntimeException()
            job.showBanner(layoutContainer, "${OdooErrors.message(exception)} The row is back.", Tone.Danger, null)
        } else {
            val appContext = (job.host as ScreenHost).context().applicationContext
            LazyWidgetProvider.requestUpdate(appContext)

            // The Undo action is offered only when the result carries undo data.
            val actionData = undoResult.undo?.let { Pair("Undo", UndoRemoval(job, itemIdStr, ctx, it)) }
            job.showBanner(layoutContainer, undoResult.message, Tone.Success, actionData)
        }
    }
}
