package overlay

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.calls.TaskRunnable
import app.odoo.sync.CtxRecord
import app.ui3.TextStyle2

/**
 * Toggles [panel] between the record's stages ([kind] 0) and its history
 * (any other kind). Tapping the section that is already open hides it;
 * otherwise the panel is cleared, shows a loading line and is filled in
 * the background.
 *
 * @param kind whether this toggles the stages or the history
 * @param panel the container shared by both sections
 */
internal class TogglePanelAction(
    val owner: ContextPanelView,
    val record: CtxRecord,
    val panel: LinearLayout,
    val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val context: Context = owner.context
                // The tag records which section fills the shared panel. Tapping the other section
                // while the panel is visible switches to it instead of hiding.
                if (panel.getVisibility() != View.VISIBLE ||
                    panel.getTag() != "stages") {
                    // The tag is set before loading starts, so a second tap hides the panel even
                    // while it is still loading.
                    panel.setTag("stages")
                    panel.removeAllViews()
                    panel.setVisibility(View.VISIBLE)
                    panel.addView(
                        ViewFactory.createTextWithEllipsis(
                            context, "Loading the stages…",
                            TextStyle2.Footnote, owner.theme.textSecondary, 0
                        )
                    )
                    val callbacks = owner.callbacks
                    // Loading runs on the callbacks' executor. The loading line stays until
                    // onLoaded replaces it.
                    val onLoaded = RecordSectionBuilder(panel, context, owner, record, 1)
                    callbacks.executor.execute(TaskRunnable(record, callbacks, onLoaded, 19))
                } else {
                    // Hiding keeps the content, but the next open clears it and loads again.
                    panel.setVisibility(View.GONE)
                }
            }

            else -> {
                val context: Context = owner.context
                if (panel.getVisibility() != View.VISIBLE ||
                    panel.getTag() != "history") {
                    // Mirrors the stages branch with the "history" tag, and passes 0 and 18 where
                    // the stages branch passes 1 and 19.
                    panel.setTag("history")
                    panel.removeAllViews()
                    panel.setVisibility(View.VISIBLE)
                    panel.addView(
                        ViewFactory.createTextWithEllipsis(
                            context, "Loading the history…",
                            TextStyle2.Footnote, owner.theme.textSecondary, 0
                        )
                    )
                    val callbacks = owner.callbacks
                    val onLoaded = RecordSectionBuilder(panel, context, owner, record, 0)
                    callbacks.executor.execute(TaskRunnable(record, callbacks, onLoaded, 18))
                } else {
                    panel.setVisibility(View.GONE)
                }
            }
        }
    }
}
