package app.ui3

import android.content.Context
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.media.UiHelpers
import app.util.DesignSettings
import app.util.HapticFeedback
import kotlin.math.abs

/**
 * Pull-to-refresh driver bound to a [PullRefreshScrollView]. Tracks
 * the active pull, drives the translation animations, and dispatches
 * the refresh task after the user crosses the threshold + lifts.
 */
class PullRefreshDriver(
    private val scroll: PullRefreshScrollView,
    internal val target: View,
    @JvmField
    internal val spinner: SpinnerView,
    private val onRefresh: () -> Unit
) {

    internal val context: Context = scroll.context
    /**
     * Distance a finger must travel before the gesture counts as a drag rather than a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    internal val maxPull = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 120f, context.resources.displayMetrics
    )
    internal val triggerDistance = UiHelpers.dpToPx(context, TypedValue.COMPLEX_UNIT_DIP, 64f)

    /**
     * Rebased when a pull starts, so the offset is measured from the pull's start point, not from
     * touch-down.
     */
    internal var startY = 0f
        private set
    private var startX = 0f
    internal var pulling = false
        private set
    @JvmField var refreshing = false
    internal var pullOffset = 0f
    private var refreshStartTime = 0L

    /**
     * Records the touch-down point and reports whether a downward drag
     * while the scroll view is at the top should start a pull.
     */
    fun shouldStartPull(ev: MotionEvent, atTop: Boolean): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // ACTION_DOWN is only recorded and returns false, so children still receive the
                // gesture.
                startY = ev.y
                startX = ev.x
            }
            MotionEvent.ACTION_MOVE ->
                if (!pulling && !refreshing && atTop) {
                    val dy = ev.y - startY
                    // The drag must pass the slop and be mostly vertical: 30px down with 15px
                    // sideways qualifies (30 > 22.5), with 25px sideways it does not.
                    if (dy > touchSlop && dy > abs(ev.x - startX) * 1.5f) {
                        pulling = true
                        // Rebasing here keeps the content from jumping by the slop distance when
                        // the pull begins.
                        startY = ev.y
                        return true
                    }
                }
        }
        return false
    }

    internal fun onPullRelease(canRefresh: Boolean) {
        pulling = false
        val reducedMotion = DesignSettings.isReduceMotion(context)
        // Pulling past the trigger starts a refresh only on a real lift, never on cancel, and
        // never while one is running.
        if (canRefresh && pullOffset >= triggerDistance && !refreshing) {
            refreshing = true
            refreshStartTime = SystemClock.uptimeMillis()
            spinner.progress = 1f
            spinner.alpha = 1f
            if (reducedMotion) {
                // Reduce motion: leave content visible, spinner indicates
                // busy state. No translations either way.
            } else {
                // Snap-anchor: settle the content near the trigger distance
                // so the spinner has a clear home while the request runs.
                target.animate().translationY(triggerDistance * 0.8f)
                    .setDuration(AnimationType.BANNER_IN.duration)
                    .setInterpolator(Animations.DECELERATE_INTERPOLATOR).start()
                // Centers the spinner at half the rest offset, 25.6dp, above the content.
                spinner.animate()
                    .translationY(triggerDistance * 0.8f * 0.5f - spinner.height * 0.5f)
                    .setDuration(AnimationType.BANNER_IN.duration)
                    .setInterpolator(Animations.DECELERATE_INTERPOLATOR).start()
            }
            spinner.startSpin()
            HapticFeedback.performTickHaptic(scroll)
            // Called synchronously on the UI thread, after the busy visuals have started.
            onRefresh()
            // Safety net: if finishRefresh() is never called, stop the
            // spinner after 12s so the user still gets the dismissal cue.
            val startedAt = refreshStartTime
            scroll.postDelayed({ if (refreshStartTime == startedAt) finishRefresh() }, 12_000)
        } else {
            resetPull()
        }
    }

    /** [finishRefresh] under the name the pages call. */
    fun finishRefreshDelayed() = finishRefresh()

    fun finishRefresh() {
        if (refreshing) {
            // Hold the spinner on screen for at least 600ms after the
            // dispatch started.
            val minDisplayMs = 600L
            // uptimeMillis is monotonic, so wall-clock changes cannot shorten or stretch the hold.
            val elapsed = SystemClock.uptimeMillis() - refreshStartTime
            val remaining = minDisplayMs - elapsed
            if (remaining > 0) {
                // Re-posts itself for the remainder; e.g. a finish 250ms after dispatch waits
                // another 350ms.
                scroll.postDelayed({ finishRefresh() }, remaining)
                return
            }
            refreshing = false
            spinner.animator?.cancel()
            spinner.animator = null
            // Reset so the next pull's rotation starts from zero.
            spinner.rotation = 0f
            resetPull()
        }
    }

    fun resetPull() {
        val reducedMotion = DesignSettings.isReduceMotion(context)
        if (reducedMotion) {
            spinner.animate().alpha(0f).setDuration(120).start()
            // Content jumps back with no translation; only the spinner fades.
            target.translationY = 0f
        } else {
            target.animate().translationY(0f)
                .setDuration(AnimationType.BANNER_IN.duration)
                .setInterpolator(Animations.DECELERATE_INTERPOLATOR).start()
            spinner.animate().alpha(0f).translationY(0f)
                .setDuration(AnimationType.BANNER_IN.duration)
                .setInterpolator(Animations.DECELERATE_INTERPOLATOR).start()
        }
        // Cleared immediately, not when the animation ends, so the next release measures from
        // zero.
        pullOffset = 0f
    }

}
