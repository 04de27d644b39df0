package app.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import app.activity.pointForPosition
import app.activity.positionForPoint
import app.bubble.BubbleController
import app.bubble.BubbleOptions
import app.bubble.BubblePositionStore
import app.bubble.BubbleHand
import app.bubble.Evidence
import app.bubble.Offset
import app.bubble.PositionKey
import app.bubble.ScreenMetrics
import app.bubble.Side
import app.calls.DispatchRunnable
import app.form.PrefStore
import app.util.DimensionUtils
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.Ref
import kotlin.Pair as Pair2

/**
 * The floating "+" bubble over other apps, or the slim edge tab it turns into. Tap captures the
 * screen, long press opens the menu, drag moves it (and onto the drop zone hides the rail); it
 * rests on the left or right edge at a saved height.
 */
class FloatingBubble(val host: OverlayService, val windowManager: WindowManager) {
    val context: Context = DimensionUtils.themed(host)
    val handler = Handler(Looper.getMainLooper())
    var controller: BubbleController? = null
    var options = BubbleOptions()
    var mode = BubbleMode.BUBBLE
    var expanded = false
    var dragOffset = 0f
    var dragging = false
    var downRawX = 0f
    var downRawY = 0f
    var handled = false
    var released = false
    var snapAnimator: ValueAnimator? = null
    var animator: ValueAnimator? = null
    var dropZone: DropZone? = null
    /** Whether the window is attached. */
    @JvmField
    var visible = false
    /** Whether the idle poll runs, and when the user last touched the bubble. */
    var running = false
    var lastActiveAt = 0L
    var pressAmount = 0f
    var hasBadge = false
    var highlighted = false
    var faded = false
    /** The resting place: edge and height. */
    var edge = Offset(Side.RIGHT, 0.5f)
    val store = BubblePositionStore(PrefStore(host, "bubble_pos"))

    /** The bubble's diameter in pixels. */
    val size: Int get() = DimensionUtils.dp(context, options.size.dp)
    val bubbleSize: Int get() = size

    val view = ChartView(this, context)
    val bubbleView: ChartView get() = view
    val layoutParams = WindowManager.LayoutParams(
        size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    init {
        edge = store.read(PositionKey.BUBBLE) ?: defaultEdge()
        val longPressed = Ref.BooleanRef()
        view.setOnTouchListener(
            BubbleTouchListener(
                this, ViewConfiguration.get(context).scaledTouchSlop, Ref.FloatRef(), Ref.FloatRef(),
                Ref.IntRef(), Ref.IntRef(), longPressed, DispatchRunnable(this, 3, longPressed),
            ),
        )
        view.accessibilityDelegate = AccessibilityHelper(0, this)
        view.addOnLayoutChangeListener(GestureExclusionListener(0))
        view.isFocusable = true
        updateAppearance()
    }

    private fun defaultEdge() = Offset(if (options.hand == BubbleHand.LEFT) Side.LEFT else Side.RIGHT, 0.5f)

    fun applyOptions(o: BubbleOptions) {
        options = o
        view.alpha = if (faded) 0.4f else o.coerced().opacityPct / 100f
        applyMode()
        updateLayout()
    }

    /** Adds the window when it is not attached. */
    fun ensureAttached() {
        if (visible) return
        applyMode()
        if (Build.VERSION.SDK_INT >= 29) view.isForceDarkAllowed = false
        visible = runCatching { windowManager.addView(view, layoutParams) }.isSuccess
        if (visible) {
            running = true
            lastActiveAt = android.os.SystemClock.elapsedRealtime()
            handler.postDelayed(app.dispatch.TaggedRunnable(7, this), 4000)
        }
    }

    fun remove() {
        running = false
        snapAnimator?.cancel()
        animator?.cancel()
        removeDropZone()
        if (visible) runCatching { windowManager.removeView(view) }
        visible = false
    }

    /** Sizes and places the window for the current mode at the resting place. */
    fun applyMode() {
        val m = screenMetrics()
        if (mode == BubbleMode.EDGE_TAB) {
            layoutParams.width = DimensionUtils.dp(context, 16)
            layoutParams.height = DimensionUtils.dp(context, 56)
        } else {
            layoutParams.width = size
            layoutParams.height = size
        }
        val point = pointForPosition(edge, layoutParams.width, m)
        layoutParams.x = point.first
        layoutParams.y = point.second
    }

    fun updateLayout() {
        if (visible) runCatching { windowManager.updateViewLayout(view, layoutParams) }
    }

    fun updateAppearance() {
        view.contentDescription = if (mode == BubbleMode.BUBBLE) "Odoo Quick Capture: capture this screen" else "Odoo Quick Capture"
        view.invalidate()
    }

    fun setFaded(faded: Boolean, animate: Boolean) {
        if (this.faded == faded) return
        this.faded = faded
        val alpha = if (faded) 0.4f else options.coerced().opacityPct / 100f
        if (animate) view.animate().alpha(alpha).setDuration(300L).start() else view.alpha = alpha
    }

    /** The system bars changed: the resting place is worked out again for the new free area. */
    fun applyInsets(evidence: Evidence) {
        if (dragging || !visible) return
        applyMode()
        updateLayout()
    }

    /** The overlay strip's last height (OverlayWindow.maxStripHeight), 0 before the first tick. */
    var stripHeight = 0

    /** The strip's height changed (bars or keyboard): the resting place is worked out again. */
    fun applyStripHeight(height: Int) {
        if (height == stripHeight) return
        stripHeight = height
        if (dragging || !visible) return
        applyMode()
        updateLayout()
    }

    /** The screen and its bar insets. */
    fun screenMetrics(): ScreenMetrics {
        val metrics = context.resources.displayMetrics
        return ScreenMetrics(metrics.widthPixels, metrics.heightPixels, dimen("status_bar_height"), dimen("navigation_bar_height"))
    }

    fun screenWidth(): Int = screenMetrics().width

    private fun dimen(name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun onTap() {
        lastActiveAt = android.os.SystemClock.elapsedRealtime()
        if (expanded) collapse(animated = true, userInitiated = true) else host.onPlusTapped()
    }

    fun onLongPress() = openMenu()

    /** Opens the bubble's menu: the quick actions of the service. */
    fun openMenu() {
        expanded = true
        updateAppearance()
        host.onPlusLongPressed()
    }

    fun collapse(animated: Boolean, userInitiated: Boolean) {
        if (!expanded) return
        expanded = false
        if (userInitiated) controller?.onUserActivity()
        if (animated && !DimensionUtils.reduceMotion(context)) {
            view.animate().scaleX(1f).scaleY(1f).setDuration(150L).start()
        }
        updateAppearance()
    }

    fun refresh() {
        updateAppearance()
        controller?.refresh()
    }

    /**
     * Ends a drag: on the drop zone the rail is hidden; otherwise the bubble snaps to the nearer
     * edge and that place is saved. A cancelled drag only snaps.
     */
    fun endDrag(cancel: Boolean) {
        dragging = false
        val dz = dropZone
        val dropped = !cancel && dz != null && dz.hovered
        removeDropZone()
        if (dropped) {
            controller?.hide()
            return
        }
        val m = screenMetrics()
        edge = positionForPoint(layoutParams.x, layoutParams.y, layoutParams.width, m)
        store.write(PositionKey.BUBBLE, edge)
        val target = pointForPosition(edge, layoutParams.width, m)
        val startX = layoutParams.x
        val startY = layoutParams.y
        snapAnimator?.cancel()
        snapAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (DimensionUtils.reduceMotion(context)) 0L else 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener(BubbleSnapListener(this@FloatingBubble, startX, Pair2(target.first, target.second), startY))
            addListener(AnimatorCallbackAdapter(this@FloatingBubble, 0, Pair2(target.first, target.second)))
            start()
        }
        controller?.onUserActivity()
    }

    private fun removeDropZone() {
        val dz = dropZone ?: return
        dropZone = null
        if (dz.added) runCatching { windowManager.removeView(dz.dropView) }
    }

    /** Back to the default resting place; the saved one is forgotten. */
    fun resetPosition() {
        store.clear(PositionKey.BUBBLE)
        edge = defaultEdge()
        applyMode()
        updateLayout()
    }

    companion object {
        /** One frame of the slide-in: at [fraction] 0 the bubble is just past its edge, at 1 at rest. */
        @JvmStatic
        fun applyPosition(fb: FloatingBubble, screen: ScreenMetrics, fraction: Float) {
            val rest = pointForPosition(fb.edge, fb.layoutParams.width, screen)
            val away = if (fb.edge.side == Side.LEFT) -fb.layoutParams.width else fb.layoutParams.width
            fb.layoutParams.x = rest.first + ((1f - fraction) * away).toInt()
            fb.layoutParams.y = rest.second
            fb.updateLayout()
        }
    }
}
