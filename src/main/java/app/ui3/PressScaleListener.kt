package app.ui3

import android.view.MotionEvent
import android.view.View
import app.util.DesignSettings

/**
 * Shrinks the touched view to [scale] while pressed and springs it back on release. Never
 * consumes the event, so clicks still reach the view. Reduced motion skips the scaling.
 */
class PressScaleListener(private val scale: Float) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (DesignSettings.isReduceMotion(v.context)) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                v.animate().scaleX(scale).scaleY(scale).setDuration(90L).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                v.animate().scaleX(1f).scaleY(1f).setDuration(160L).start()
        }
        return false
    }
}
