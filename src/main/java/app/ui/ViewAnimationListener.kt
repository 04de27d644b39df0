package app.ui

import android.animation.ValueAnimator
import android.view.View

/**
 * kind decides the cast applied to target. A kind that does not match the target's type throws
 * ClassCastException on the first frame.
 * Kinds 0 to 4 and 6, which nothing builds, stand in ViewAnimationListener2.
 */
class ViewAnimationListener : ValueAnimator.AnimatorUpdateListener {
    private val kind: Int
    private val target: Any

    constructor(view: View, kind: Int) {
        this.kind = kind
        target = view
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue
        when (kind) {
            5 -> (target as View).scaleX = value as Float

        }
    }
}
