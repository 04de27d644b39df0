package app.ui

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.math.MathUtils
import app.ui3.SpinnerView
import app.util.DesignSettings
import app.calls.AssistUtils

/**
 * FrameLayout hosting a [ScrollView] with a vertical [content] column and a
 * pull-to-refresh gesture.
 *
 * When the touch starts at the top of [scroll] and the user drags downward,
 * the scroll view is translated and [spinner] fades in so the user sees progress.
 * Releasing past [refreshThreshold] triggers [onRefresh]; otherwise the list
 * springs back.
 */
class PullRefreshLayout(context: Context) : FrameLayout(context) {

    /** The scrollable host of [content]. */
    val scroll: ScrollView = ScrollView(context).apply {
        // Disables the edge glow, so the pull translation is the only feedback when dragging past
        // the top.
        overScrollMode = View.OVER_SCROLL_NEVER
        // Stretches the content column to the viewport height even when rows are short, so the
        // whole area stays inside the scroll view.
        isFillViewport = true
    }

    /** The vertical LinearLayout inside [scroll]; callers add rows here. */
    val content: LinearLayout = AssistUtils.newVerticalLayout(context, LinearLayout.VERTICAL)

    /** Progress ring shown while refreshing. Hidden by default. */
    val spinner: SpinnerView = SpinnerView(context).apply {
        // Kept invisible until a pull starts; the pull drives alpha from 0 to 1.
        alpha = 0f
    }

    /** Called when the user completes a pull-down gesture past [refreshThreshold]. */
    var onRefresh: (() -> Unit)? = null

    /** True while a refresh is in progress. */
    var refreshing: Boolean = false
        set(value) {
            field = value
            // Accessibility text tracks the state; it is cleared to null when idle.
            contentDescription = if (value) "Refreshing…" else null
            if (value) {
                spinner.progress = 1f
                spinner.alpha = 1f
                spinner.startSpin()
                // Settle the content below the spinner while refreshing.
                DesignSettings.animateTranslationY(scroll, refreshThreshold * 0.6f, 120)
            } else {
                // Stop the spin animator before fading out.
                spinner.animator?.cancel()
                spinner.animator = null
                // Clears the rotation the pull gesture applied, so the next pull starts from 0.
                spinner.rotation = 0f
                // Cancel the running alpha animation before fading out.
                spinner.animate().cancel()
                spinner.animate().alpha(0f).setDuration(120).start()
                // Spring the list back to its rest position.
                DesignSettings.animateTranslationY(scroll, 0f, 160)
            }
        }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val maxPullDistance = ViewFactory.dpToPx(context, 96).toFloat()
    /**
     * With the 0.5 damping in onTouchEvent, a finger must travel 128dp to reach this threshold and
     * 192dp to hit maxPullDistance.
     */
    private val refreshThreshold = ViewFactory.dpToPx(context, 64).toFloat()

    private var touchStartY = 0f
    private var pulling = false

    init {
        // Embed the content column in the scroll view.
        scroll.addView(content, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // Spinner at top-centre of the container.
        val spinnerSize = ViewFactory.dpToPx(context, 32)
        val spinnerLp = LayoutParams(spinnerSize, spinnerSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        spinnerLp.topMargin = ViewFactory.dpToPx(context, 4)
        addView(spinner, spinnerLp)
        // Scroll view fills the layout.
        addView(scroll, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartY = ev.y
                pulling = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Only claims the drag when the list is already at the top and no refresh is
                // running; otherwise the scroll view keeps it.
                if (!refreshing && scroll.scrollY == 0) {
                    val dy = ev.y - touchStartY
                    // Movement within touch slop stays with the children, so taps and small
                    // jitters still reach the rows.
                    if (dy > touchSlop) {
                        // User is pulling down while already at the top — intercept.
                        pulling = true
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pulling = false
            }
        }
        // Once true, later events of this gesture go to onTouchEvent instead of the children.
        return pulling
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Events outside a pull are not consumed; UP still falls through so it can spring the list
        // back.
        if (!pulling && ev.actionMasked != MotionEvent.ACTION_UP) return pulling
        val rawDy = ev.y - touchStartY
        // Damps and clamps the drag: 100px down gives 50px, any upward drag gives 0, and the
        // result never exceeds maxPullDistance.
        val dy = MathUtils.clamp(rawDy * 0.5f, 0f, maxPullDistance)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Under reduced motion the list and spinner stay put; only alpha, progress and the
                // description follow the pull.
                if (!DesignSettings.isReduceMotion(context)) {
                    // Translate the scroll view and rotate spinner proportionally.
                    scroll.translationY = dy
                    spinner.rotation = MathUtils.clamp(dy / refreshThreshold, 0f, 1f) * 270f
                }
                // Fade the spinner in with the pull distance; the fade is immediate
                // so the user sees continuous feedback while dragging.
                spinner.animate().cancel()
                // Reaches 1 exactly at the threshold, so the spinner is fully shown when a release
                // would fire.
                val pullFraction = MathUtils.clamp(dy / refreshThreshold, 0f, 1f)
                spinner.alpha = pullFraction
                spinner.progress = pullFraction
                contentDescription = if (dy >= refreshThreshold) "Release to refresh" else "Pull down to refresh"
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // CANCEL never fires a refresh, even past the threshold.
                val shouldFire = pulling && ev.actionMasked == MotionEvent.ACTION_UP && dy >= refreshThreshold
                pulling = false
                if (shouldFire) {
                    // Switch to the refreshing state and notify the listener.
                    refreshing = true
                    // Nothing here clears refreshing; it stays true until a caller sets it back to
                    // false.
                    onRefresh?.invoke()
                } else {
                    // Animate back to rest.
                    DesignSettings.animateTranslationY(scroll, 0f, 160)
                    // Cancel the in-progress alpha animation before fading out.
                    spinner.animate().cancel()
                    spinner.animate().alpha(0f).setDuration(120).start()
                }
                return true
            }
        }
        return true
    }
}
