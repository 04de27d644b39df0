package app.overlay

import android.animation.ValueAnimator
import kotlin.Pair as Pair2

/**
 * Moves the bubble's layout-params position from its start toward the
 * target on every animation frame.
 */
class BubbleSnapListener(
    private val owner: FloatingBubble,
    private val startX: Int,
    private val target: Pair2<Int, Int>,
    private val startY: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val t = animation.animatedValue as Float
        val fb = owner
        val toX = target.first
        val toY = target.second
        // This is linear interpolation truncated by toInt. From 0 toward 200 with t 0.5 it gives
        // 100.
        fb.layoutParams.x = (startX + (toX - startX) * t).toInt()
        fb.layoutParams.y = (startY + (toY - startY) * t).toInt()
        fb.updateLayout()
    }
}
