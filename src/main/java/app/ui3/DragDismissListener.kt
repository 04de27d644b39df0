/*
 * A touch listener that lets a bottom sheet be dragged down and then either dismissed or snapped
 * back on release. Down records the raw Y in the shared Ref. Each move translates the sheet by the
 * distance travelled, clamped so it never rises above its rest position.
 */
package app.ui3

import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref

class DragDismissListener(
    val startY: Ref.FloatRef, val target: BottomSheetLayout,
    val dismissThreshold: Float, val onDismiss: () -> Unit
) : View.OnTouchListener {
    override fun onTouch(v: View, ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startY.element = ev.rawY; return true }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.rawY - startY.element
                target.translationY = if (dy < 0f) 0f else dy
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only the final offset decides dismissal, not the drag speed; at or under the
                // threshold the sheet animates back over 150 ms.
                if (target.translationY > dismissThreshold) {
                    onDismiss()
                } else {
                    target.animate().translationY(0f).setDuration(150L)
                        .setInterpolator(Animations.DECELERATE_INTERPOLATOR).start()
                }
                return true
            }
        }
        // Other actions are not consumed.
        return false
    }
}
