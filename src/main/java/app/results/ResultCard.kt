package app.results

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.capture.model.SaveSteps
import app.capture.model.StepStatus
import app.ui.DraftsPage
import app.ui.WidgetKit

/**
 * The outcome of a save: a row per step (a saved one opens its record, by step id, through
 * [onOpenStep]; one not saved says why) and a [footer] of actions: Retry while a step is not
 * saved, Undo after a save, Copy, Edit again and Close.
 */
class ResultCard(
    context: Context,
    steps: SaveSteps,
    onOpenStep: (String) -> Unit,
    onRetry: () -> Unit,
    onUndo: () -> Unit,
    onCopy: () -> Unit,
    onEditAgain: () -> Unit,
    onClose: () -> Unit,
) {
    val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val footer: View?

    init {
        for (step in steps.steps) {
            val done = step.value.status == StepStatus.DONE
            val row = DraftsPage.buildStatusRow(context, if (done) step.label else step.label + " not saved: " + step.value.error, done)
            if (done && step.value.recordId > 0) row.setOnClickListener { onOpenStep(step.id) }
            root.addView(row)
        }
        val kit = WidgetKit(context)
        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        if (steps.allDone()) actions.addView(kit.createButton("Undo", false, true) { onUndo() })
        else actions.addView(kit.createButton("Retry", true, true) { onRetry() })
        actions.addView(kit.createButton("Copy", false, true) { onCopy() })
        actions.addView(kit.createButton("Edit again", false, true) { onEditAgain() })
        actions.addView(kit.createButton("Close", false, true) { onClose() })
        root.addView(actions)
        footer = actions
    }
}
