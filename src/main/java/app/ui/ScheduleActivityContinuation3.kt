package app.ui

import app.calls.InvokeTask
import app.calls.PlanItemTask
import app.calls.UndoRemoval
import app.activity2.PlanItemHolder
import app.activity2.TodayData
import app.ui3.Tone
import app.form.PlanCache
import app.activity3.PlanItem
import app.ui.ActivityForm
import android.widget.LinearLayout
import java.time.LocalDate
import app.capture.model.OdooErrors
import com.synoria.capture.widget.LazyWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ScheduleActivityContinuation's cases 3 (the refresh) and 4 (the undo) with their constructors,
 * moved unchanged: nothing builds them, and the ActivityForm they read (var items: List<PlanItem>?,
 * render()), InvokeTask, PostRemovalTask, PlanItemHolder, PlanItemTask, UndoRemoval,
 * PlanCache.current().restore and PayloadHolder's onChanged/showBanner/host exist nowhere.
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

    /**
     * Fills the slots for the refresh case (caseId 3). The view slot stays null because that case
     * never reads it.
     */
    constructor(
        form: ActivityForm,
        message: (() -> String?)?,
        fallback: String,
        onRemoved: () -> Any?,
        remove: Function1<*, *>,
        item: PlanItem,
    ) : this(form, fallback, message, null, onRemoved, remove, item, 3)

    override suspend fun invoke(scope: CoroutineScope) {
        when (caseId) {
            3 -> {
                runRefreshCase()
            }
            else -> {
                runUndoCase()
            }
        }
    }

    private suspend fun runRefreshCase() {
        val form = receiver as ActivityForm
        val outcome = withContext(Dispatchers.IO, InvokeTask(host as Function1<*, *>))
        // On failure the item stays in the list and only the error is shown. RuntimeException
        // covers a failure with no exception.
        if (outcome.isFailure) {
            form.host.setTitle(OdooErrors.message(outcome.exceptionOrNull() ?: RuntimeException()))
            return
        }
        val removed = layout as PlanItem
        // The item is matched by id. A null list stays null.
        form.items = form.items?.filter { it.id != removed.id }
        val message = text as (() -> String?)?
        form.host.setTitle(message?.invoke() ?: label as String)
        form.render()
        (binding as () -> Any?).invoke()
        withContext(Dispatchers.IO, PostRemovalTask())
        // A widget refresh failure is swallowed so it cannot undo the already completed removal.
        runCatching {
            val appContext = form.host.context().applicationContext
            LazyWidgetProvider.requestUpdate(appContext)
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
