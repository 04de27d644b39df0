package overlay

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Touch listener of the toolbar's drag handle (kind 0): past the touch slop a press drags the
 * window through [toolbar]'s beginDrag / moveBy / finishDrag; a press that never moved is left to
 * the view's own click.
 */
class PanelCallback(val toolbar: ContextToolbarOverlay, val kind: Int) : View.OnTouchListener {
    private var drag: DragState? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val state = drag ?: DragState(ViewConfiguration.get(v.context).scaledTouchSlop).also { drag = it }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                state.startX = event.rawX
                state.startY = event.rawY
                state.dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - state.startX
                val dy = event.rawY - state.startY
                if (!state.dragging && (Math.abs(dx) > state.threshold || Math.abs(dy) > state.threshold)) {
                    state.dragging = true
                    toolbar.beginDrag()
                }
                if (state.dragging) toolbar.moveBy(dx.toInt(), dy.toInt())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val dragged = state.dragging
                state.dragging = false
                if (dragged) {
                    toolbar.finishDrag()
                    return true
                }
            }
        }
        return state.dragging
    }
}
