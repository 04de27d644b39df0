package app.ui3

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView
import app.util.DesignSettings
import kotlin.math.exp

/**
 * Pull-to-refresh ScrollView. Pull detection and release are handled by the
 * [PullRefreshDriver] bound via [driver]; while a pull is active this view
 * applies the damped pull offset to the target and the spinner.
 */
open class PullRefreshScrollView(context: Context) : ScrollView(context) {

    /** Driver that handles the pull; null until one is bound. */
    internal var driver: PullRefreshDriver? = null

    /**
     * Final so subclasses cannot bypass pull detection.
     */
    final override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val d = driver
        if (d != null) {
            // scrollY can be negative during overscroll, so anything at or above the top counts.
            val atTop = scrollY <= 0
            // Returning true takes the gesture from the children; later events arrive at
            // onTouchEvent.
            if (d.shouldStartPull(ev, atTop)) return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    final override fun onTouchEvent(ev: MotionEvent): Boolean {
        val d = driver
        if (d != null) {
            // Covers touches that no child consumed, which reach this view directly without
            // interception.
            if (!d.pulling) d.shouldStartPull(ev, scrollY <= 0)
            if (d.pulling) {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        val dy = ev.y - d.startY
                        val maxPull = d.maxPull
                        // Damped pull: approaches maxPull the further the finger travels.
                        val pullOffset = if (dy <= 0f) 0f
                                         else (1f - exp(-dy / (1.6f * maxPull))) * maxPull
                        val spinner = d.spinner
                        d.pullOffset = pullOffset
                        val reducedMotion = DesignSettings.isReduceMotion(d.context)
                        // Reaches 1 exactly at the trigger distance and stays there.
                        val progress = (pullOffset / d.triggerDistance).coerceIn(0f, 1f)
                        if (!reducedMotion) {
                            // Pull the content down AND drift the spinner down at a
                            // different rate (parallax) so they don't appear glued
                            // together.
                            d.target.translationY = pullOffset
                            spinner.translationY = pullOffset * 0.5f - spinner.height * 0.5f
                            // Rotates up to 270° as progress goes from 0 to 1.
                            spinner.rotation = 270f * progress
                        }
                        // Alpha and progress still update under reduce motion, so the pull stays
                        // visible.
                        spinner.alpha = progress
                        spinner.progress = progress
                    }
                    MotionEvent.ACTION_UP -> d.onPullRelease(true)
                    MotionEvent.ACTION_CANCEL -> d.onPullRelease(false)
                }
                // Consumes every event while pulling so the ScrollView itself does not scroll.
                return true
            }
        }
        return super.onTouchEvent(ev)
    }
}
