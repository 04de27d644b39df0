/*
 * Drives several custom views from one animator listener. The kind picks the target, and on each
 * frame the animator's float value is written into that view's property and the view is redrawn.
 * Of the two constructors, the ActionBarUpdater one always sets kind 6, which falls to the else
 * branch.
 */
package app.ui

import android.animation.ValueAnimator
import android.view.View
import androidx.appcompat.app.k0_2
import anim.ActionBarUpdater
import chart.ChartView
import widget.PulseView
import widget.ShimmerView
import widget.SweepView

class ViewAnimationListener : ValueAnimator.AnimatorUpdateListener {
    private val kind: Int
    private val target: Any

    constructor(scorecard: ActionBarUpdater, root: View) {
        kind = 6
        target = scorecard
    }

    constructor(view: View, kind: Int) {
        this.kind = kind
        target = view
    }

    /**
     * The value is cast to Float, so the animator must produce floats, and a kind that does not
     * match the target's type throws ClassCastException.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue
        when (kind) {
            0 -> {
                (target as GlowView).apply {
                    progress = value as Float
                    invalidate()
                }
            }

            1 -> {
                val activity = target as SweepView
                activity.sweep = value as Float
                activity.invalidate()
            }

            2 -> {
                val activity = target as ShimmerView
                activity.phase = value as Float
                // Redraws only while frame is null.
                if (activity.frame == null) {
                    activity.invalidate()
                }
            }

            3 -> {
                val activity = target as PulseView
                activity.pulse = value as Float
                activity.invalidate()
            }

            4 -> {
                val activity = target as ChartView
                activity.reveal = value as Float
                activity.invalidate()
            }

            // Sets scaleX on a plain view without an explicit invalidate.
            5 -> (target as View).scaleX = value as Float

            else -> {
                val activity = target as ActionBarUpdater
                ((activity.actionBar as k0_2)
                    .d
                    .parent as View)
                    .invalidate()
            }
        }
    }
}
