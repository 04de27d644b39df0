package app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.HapticFeedbackConstants
import android.view.View
import app.ui.ActionRunner
import kotlin.Pair as Pair2

/**
 * Generic [AnimatorListenerAdapter] that bridges an animator listener
 * back to a closure. The kind switch routes onAnimationEnd to either
 * a layout-params update (post-snap) or a [ActionRunner] callback.
 */
class AnimatorCallbackAdapter(
    private val target: Any,
    private val kind: Int,
    private val payload: Any,
) : AnimatorListenerAdapter() {
    /**
     * Kind 0 means target is a FloatingBubble and payload its final Pair2 position. Other kinds
     * mean target is a View and payload an ActionRunner.
     */
    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> this.onAnimatorSnapEnd()
            else -> {
                (target as View).animate().setListener(null)
                (payload as ActionRunner).execute()
            }
        }
    }
    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            // Only kind 1 reacts to cancellation. Kind 0 snaps only on end.
            1 -> (payload as ActionRunner).execute()
            else -> super.onAnimationCancel(animation)
        }
    }
    private fun onAnimatorSnapEnd() {
        val fb = target as FloatingBubble
        @Suppress("UNCHECKED_CAST")
        val pos = payload as Pair2<Int, Int>
        // This sets the exact target, removing any truncation left by per-frame toInt.
        fb.layoutParams.x = pos.first
        fb.layoutParams.y = pos.second
        fb.updateLayout()
        fb.view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
