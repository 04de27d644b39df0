/*
 * Runs a record save on the IO dispatcher and then renders the outcome into a status list. If the
 * save fails as a whole, it adds one error row, turns the button into Retry, and posts the
 * presenter's message view to the scroll view. Otherwise it adds a row per save step, with
 * warnings indented beneath. The button then becomes Saved with a back action, or stays Retry.
 */
package app.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.calls.TaskRunnable
import app.capture.model.ApiException
import app.capture.model.ModelInfo
import app.capture.model.PlanStore
import app.capture.model.SaveSteps
import app.capture.model.StepStatus
import app.util.DesignSettings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renderResult(
    busy: Ref.BooleanRef,
    container: LinearLayout,
    retryButton: TextView,
    presenter: FormWidget,
    draft: ModelInfo,
    host: Navigator,
    itemFactory: DraftsPage,
    key: String,
    values: Map<*, *>?,
    request: PlanStore,
    context: Context,
    scroll: ScrollView,
) {
    // The task's failure comes back inside the Result rather than being thrown, so the code below
    // branches on getOrNull.
    val result: Result<SaveSteps> =
        withContext(Dispatchers.IO, SaveRecordTask(host, itemFactory, key, draft, values, request))
    // The busy flag is cleared as soon as the background work returns, before any view changes.
    busy.element = false
    val saveSteps = result.getOrNull()
    if (saveSteps == null) {
        // An ApiException message comes first, then any other exception's message, then "Save
        // failed" when neither has one.
        val err = (result.exceptionOrNull() as? ApiException)?.message
            ?: (result.exceptionOrNull()?.message ?: "Save failed")
        container.addView(DraftsPage.buildStatusRow(context, err, false))
        retryButton.isEnabled = true
        retryButton.alpha = 1f
        retryButton.text = "Retry"
        val msg = presenter.buildView(err)
        if (msg != null) scroll.post(TaskRunnable(scroll, msg, context, 10))
        return
    }

    for (step in saveSteps.steps) {
        val st = step.value
        val stepKey = step.id
        val label = step.label
        val good = st.status == StepStatus.DONE
        // Only a successful main step names the record, e.g. label "Contact" with recordId 42
        // gives "Contact saved in Odoo (#42)".
        val line = if (good && stepKey == "main") "${draft.label} saved in Odoo (#${st.recordId})"
        else if (good) label
        else {
            // UNKNOWN means the outcome is not known, so the row explains the dropped connection
            // instead of showing an error text.
            if (st.status == StepStatus.UNKNOWN)
                label + ": connection dropped, Odoo may have saved it. Tap Retry: it checks first and never creates a duplicate."
            else label + " failed: " + st.error
        }
        container.addView(DraftsPage.buildStatusRow(context, line, good))
        for (w in st.notes) container.addView(
            AssistantUi.createTextDefaultColor(
                context,
                "  \u26a0 " + w,
                12f,
                DesignSettings.getThemeColors().secondaryText,
                16
            )
        )
        // Only a failure of the main step is passed to the presenter.
        if (!good && stepKey == "main") presenter.buildView(st.error)?.let { scroll.post(TaskRunnable(scroll, it, context, 10)) }
    }

    // On the Retry branch the existing click listener is kept, so tapping Retry again does
    // whatever was bound before.
    if (saveSteps.allDone()) {
        retryButton.text = "Saved"
        retryButton.setOnClickListener(BackClickListener(host, 1))
        retryButton.isEnabled = true
        retryButton.alpha = 1f
    } else {
        retryButton.isEnabled = true
        retryButton.alpha = 1f
        retryButton.text = "Retry"
    }
}
