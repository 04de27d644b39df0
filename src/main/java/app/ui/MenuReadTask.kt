/*
 * A task whose mode picks its work: mode 0 shows a muted "Reading menus…" status and launches an
 * OverlayCallback bound to that label, while modes 1 to 4 and all other modes run MappingFunction
 * codes 26, 22, 23, 24 and 25; it always returns Unit.
 */
package app.ui

import android.widget.TextView
import app.overlay.OverlayCallback
import app.ui.MappingFunction
import app.ui.HelpScreen as HostActivity

class MenuReadTask(val activity: HostActivity, val mode: Int) : () -> Any {
    override fun invoke(): Any {
        when (mode) {
            0 -> {
                // A null label skips the whole of mode 0.
                val firstView = activity.statusLabel as TextView?
                if (firstView != null) {
                    firstView.text = "Reading menus…"
                    firstView.setTextColor(activity.kit.colors.muted)
                    activity.act.launchTask(OverlayCallback(firstView, 2, activity))
                }
            }
            1 -> activity.runAction(MappingFunction(26))
            2 -> activity.runAction(MappingFunction(22))
            3 -> activity.runAction(MappingFunction(23))
            4 -> activity.runAction(MappingFunction(24))
            else -> activity.runAction(MappingFunction(25))
        }
        return Unit
    }
}
