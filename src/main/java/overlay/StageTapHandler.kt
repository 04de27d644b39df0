package overlay

import android.view.View
import android.widget.TextView
import app.odoo.sync.CtxRecord
import app.odoo.sync.StageChoices
import kotlin.jvm.internal.Ref

/**
 * Tapping a stage arms it; a second tap on the same stage moves the record there. Tapping the stage
 * the record is already in does nothing.
 */
class StageTapHandler(
    private val stages: StageChoices,
    private val armedStage: Ref.ObjectRef<Int?>,
    private val hint: TextView,
    private val presenter: ContextPanelView,
    private val record: CtxRecord
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val theme = presenter.theme
        // i indexes stages.options in the order the tab strip shows them.
        val option = stages.options[i]

        // This neither arms nor clears the armed stage.
        if (option.current) return

        // The first tap on a stage arms it and says so; a second tap on the same stage runs the move.
        if (armedStage.element == option.id) {
            hint.visibility = View.VISIBLE
            hint.setTextColor(theme.primary); hint.text = "Moving…"
            presenter.callbacks.moveStage(
                record,
                option,
                TextStateListener(hint, presenter, 0)
            )
        } else {
            // Tapping a different stage replaces the armed one, so only the latest tapped stage
            // can be confirmed.
            armedStage.element = option.id
            hint.visibility = View.VISIBLE
            hint.setTextColor(theme.primary)
            hint.text = "Tap ${option.name} again to move the record there."
        }
    }
}
