package app.overlay

import android.animation.ValueAnimator
import app.bubble.ScreenMetrics

/**
 * Applies each animated fraction of the bubble's position animator
 * through [FloatingBubble.applyPosition].
 */
class BubblePositionListener(
    private val owner: FloatingBubble,
    private val screenSize: ScreenMetrics,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values, or this cast throws.
        val fraction = animation.animatedValue as Float
        FloatingBubble.applyPosition(owner, screenSize, fraction)
    }
}
