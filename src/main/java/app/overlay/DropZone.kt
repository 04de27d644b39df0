/*
 * Builds the drop target's window geometry once, from the screen metrics given at construction,
 * and tests whether a point falls inside its hit circle.
 */
package app.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.bubble.ScreenMetrics
import app.ui.AssistantUi
import kotlin.Pair as Pair2

/**
 * The small circular drop target shown near the bottom of the screen while
 * the user is dragging the bubble. [isWithinDropZone] tells whether a point
 * lies within the drop zone radius.
 */
class DropZone(ctx: Context, private val windowManager: WindowManager, screen: ScreenMetrics) {
    val size = AssistantUi.dpToPx(ctx, 36)
    /**
     * The centre is horizontally centred and sits one and a half sizes above the bottom inset.
     * With height 2000, bottomInset 100 and size 100, y is 1750.
     */
    val center = Pair2(
        screen.width / 2,
        screen.height - screen.bottomInset - size - size / 2
    )
    val dropView = StatusDotView(this, ctx).apply {
        contentDescription = "Drop here to hide the plus button"
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * The window is square, twice the size plus 8 dp, and not touchable, so touches go elsewhere.
     * Its x and y place its middle on center.
     */
    val layoutParams = WindowManager.LayoutParams(
        size * 2 + AssistantUi.dpToPx(ctx, 8),
        size * 2 + AssistantUi.dpToPx(ctx, 8),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = center.first - width / 2
        y = center.second - height / 2
    }
    var added = false
    var hovered = false

    fun isWithinDropZone(rawX: Float, rawY: Float): Boolean {
        val dx = rawX - center.first.toFloat()
        val dy = rawY - center.second.toFloat()
        // The hit radius is 1.5 × size, so with size 100 a point 150 px from center still counts.
        return Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() <= size.toFloat() * 1.5f
    }
}
