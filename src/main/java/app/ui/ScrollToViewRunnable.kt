/*
 * Scrolls a ScrollView so that a target view comes into sight when run. Modes 0 and 1 delegate to
 * EditRecordScreen.scrollToView; other modes add up the target's offsets themselves.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import app.util.dpToPx

internal class ScrollToViewRunnable(val scrollView: ScrollView, val target: LinearLayout, val container: LinearLayout, val context: Context, val mode: Int = 2) : Runnable {
    override fun run() {
        when (mode) {
            0, 1 -> EditRecordScreen.scrollToView(context, target, container, scrollView)
            else -> {
                // Sum the offsets from the target up to the container.
                var y = 0
                var current: View? = target
                while (current != container && current?.parent is View) {
                    y += current.top
                    current = current.parent as? View ?: break
                }
                // Leaves a 12dp gap above the target, clamped at zero.
                scrollView.smoothScrollTo(0, maxOf(0, y - 12.dpToPx(context)))
            }
        }
    }
}
