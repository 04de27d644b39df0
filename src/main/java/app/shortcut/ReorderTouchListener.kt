/*
 * Moves one row of a BadgeView's list under the finger and, on release, reports the old and new
 * index to the list's onMove. The drag state lives in the three Ref holders passed in, so it lasts
 * between touch events. DOWN records the start, MOVE translates the dragged row and slides the
 * others aside, and UP or CANCEL resets every row.
 */
package app.shortcut

import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.ui3.BadgeView
import app.util.animateTranslationY
import app.util.performLongPressHaptic
import app.util.performTickHaptic
import kotlin.jvm.internal.Ref

/**
 * Drag-to-reorder for the rows of [reorderList]: [dragView] follows the finger
 * and the other rows shift to show where it would be dropped.
 */
class ReorderTouchListener(
    val draggedPosition: Ref.IntRef,
    val reorderList: BadgeView,
    val dragView: LinearLayout,
    val targetPosition: Ref.IntRef,
    val startY: Ref.FloatRef
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val rows = reorderList.rows
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // If dragView is not in rows, both positions become -1, so MOVE does nothing and
                // UP reports no move.
                targetPosition.element = rows.indexOf(dragView)
                draggedPosition.element = targetPosition.element
                startY.element = event.rawY
                // Stops the parent from taking over the gesture, for example to scroll, while a
                // row is dragged.
                reorderList.parent?.requestDisallowInterceptTouchEvent(true)
                dragView.elevation = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    reorderList.context.resources.displayMetrics
                )
                dragView.alpha = 0.92f
                view.performTickHaptic()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (draggedPosition.element < 0) return true
                val delta = event.rawY - startY.element
                dragView.translationY = delta
                val dragCenter = dragView.height / 2f + dragView.top + delta
                // The target is the count of other rows whose centre lies above the dragged row's
                // centre. Example: with rows 0 to 3, dragging row 1 down past the centre of row 2
                // gives 2. Row 2 then slides up by -shift, and rows 0 and 3 stay put.
                targetPosition.element = rows.indices.count { index ->
                    index != draggedPosition.element && rows[index].let { row ->
                        row.height / 2f + row.top < dragCenter
                    }
                }
                val shift = dragView.height.toFloat()
                for (index in rows.indices) {
                    if (index == draggedPosition.element) continue
                    val targetX = when {
                        index > draggedPosition.element && index <= targetPosition.element -> -shift
                        index < draggedPosition.element && index >= targetPosition.element -> shift
                        else -> 0f
                    }
                    rows[index].animateTranslationY(targetX, 150)
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val from = draggedPosition.element
                val to = targetPosition.element
                draggedPosition.element = -1
                reorderList.parent?.requestDisallowInterceptTouchEvent(false)
                // Running animations are cancelled first, or they would move the rows away from 0
                // again.
                rows.forEach { row ->
                    row.animate().cancel()
                    row.translationY = 0f
                }
                dragView.elevation = 0f
                dragView.alpha = 1f
                // A CANCEL, or a drop at the starting index, resets the views without calling
                // onMove.
                if (event.actionMasked == MotionEvent.ACTION_UP && from >= 0 && to != from) {
                    view.performLongPressHaptic()
                    @Suppress("UNCHECKED_CAST")
                    (reorderList.onMove as (Int, Int) -> Unit)(from, to)
                }
                return true
            }
        }
        return false
    }
}
