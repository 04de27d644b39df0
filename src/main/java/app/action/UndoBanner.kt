package app.action

import android.animation.ValueAnimator
import android.view.View
import android.view.WindowManager
import app.ui3.TaskRunner

/**
 * A short-lived Undo banner shown as the window [anchor] through [windowManager]: [animator] runs
 * its fade, [dismissRunnable] is the pending timed dismiss posted on the anchor.
 */
class UndoBanner(val windowManager: WindowManager, val anchor: View) {
    var animator: ValueAnimator? = null
    var dismissRunnable: Runnable? = null

    /** Cancels the pending dismiss and removes the banner, after a 180 ms fade when [animate]. */
    fun dismiss(animate: Boolean) {
        animator?.cancel()
        animator = null
        dismissRunnable?.let { anchor.removeCallbacks(it) }
        dismissRunnable = null
        val remove = TaskRunner(this, 18, anchor)
        if (!animate || !anchor.isAttachedToWindow) {
            remove()
            return
        }
        animator = ValueAnimator.ofFloat(anchor.alpha, 0f).apply {
            duration = 180L
            addUpdateListener { anchor.alpha = it.animatedValue as Float }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) { remove() }
            })
            start()
        }
    }
}
