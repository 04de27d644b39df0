package panels

import android.content.DialogInterface
import app.calls.ActionLambda2
import settings.ModelDefault

/**
 * The menu of a kept default ([field]; ActionRunnable2 11 shows it): row 0 changes it, row 1
 * removes it, both through the field's spec [match] on [panel].
 */
internal class DefaultActionListener(
    private val match: ModelDefault?,
    private val panel: DefaultsPanel,
    @JvmField val field: FieldDefault,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Without the field's spec there is nothing to change or clear.
        val spec = match ?: return
        if (which == 0) {
            panel.editField(spec)
        } else {
            panel.pendingAction = ActionLambda2(panel, 16, spec)
            panel.render()
        }
    }
}
