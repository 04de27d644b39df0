/*
 * Turns an ActionResult into status text on a TextView, chosen by mode. Modes 0 and 1 inline the
 * same work: they set the message, pick the success or danger colour by ok, and make an
 * accessibility announcement. Mode 2 and any other value delegate to
 * ContextPanelView.applyStatusText.
 */
package overlay

import android.widget.TextView
import app.odoo.sync.ActionResult

internal class TextStateListener(
    private val view: TextView,
    private val holder: ContextPanelView,
    private val mode: Int
) : Function1<Any?, Unit> {
    public override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                val colors = holder.theme
                // The cast throws if p1 is not an ActionResult, and every mode makes the same
                // cast.
                val result = p1 as ActionResult
                val text = result.message
                view.setText(text)
                view.setTextColor(if (result.ok) colors.success else colors.danger)
                view.announceForAccessibility(text)
            }
            1 -> {
                val colors = holder.theme
                val result = p1 as ActionResult
                val text = result.message
                val color = if (result.ok) colors.success else colors.danger
                view.setTextColor(color)
                view.setText(text)
                view.announceForAccessibility(text)
            }
            2 -> ContextPanelView.applyStatusText(view, holder, p1 as ActionResult)
            else -> ContextPanelView.applyStatusText(view, holder, p1 as ActionResult)
        }
    }
}
