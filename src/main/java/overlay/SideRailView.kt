/*
 * Draws a pill-shaped accent notch on the screen edge named in the settings and turns touches into
 * three gestures: a tap, an inward swipe, and a long-press drag. ACTION_DOWN records the raw start
 * point, the time and the window's y; ACTION_MOVE either moves the window through the host's
 * WindowManager once a held long press has started a drag, or opens the quick rail on an inward
 * swipe. ACTION_UP saves the dropped side and a normalised position through SideRailUpdate, or
 * treats an unmoved touch as a click. The dragging and opened flags are reset on each down, so one
 * gesture can't both drag and open.
 */
package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import app.assist.state.OverlayPanel
import app.odoo.sync.ContextManager
import app.odoo.sync.RailSide
import app.overlay.GestureExclusionListener
import app.ui3.AppAccessibilityDelegate
import app.util.DimensionUtils
import app.util.HapticFeedback
import kotlin.math.abs

/**
 * The side rail: a small accent notch at the screen edge. A long press followed by a drag moves it
 * along the edge, and dropping it on the other half of the screen switches sides. A swipe inward or
 * a tap opens the quick-action rail.
 */
class SideRailView(private val host: OverlayPanel, ctx: Context) : View(ctx) {
    /**
     * One Paint is reused by every onDraw; only its color and alpha are set per draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Raw screen coordinates of the down event, so moves and the drop are measured from where the
     * finger started even while the window itself moves under it.
     */
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    /**
     * Window y at the down event; each move adds the finger's total dy to this fixed start rather
     * than to the current y.
     */
    private var startLayoutY = 0
    private var dragging = false
    /**
     * Set once an inward swipe has opened the quick rail, so the rest of that gesture neither
     * opens it again nor counts as a tap.
     */
    private var opened = false

    init {
        contentDescription = "Side rail. Double tap to open the quick icons"
        contentDescription?.let { contentDescription = it }
        isFocusable = true
        accessibilityDelegate = AppAccessibilityDelegate()
        // The rail sits at a screen edge, which is where the system reads swipe gestures, so claim that
        // band.
        addOnLayoutChangeListener(GestureExclusionListener(1))
    }

    /**
     * The notch is 6dp by 56dp, centered vertically and flush with the edge named in the settings;
     * alpha 204 of 255 leaves it slightly see-through, and a corner radius of half its width
     * rounds both ends.
     */
    override fun onDraw(c: Canvas) {
        val theme = DimensionUtils.themeColorsFor(context)
        paint.color = theme.accent
        paint.alpha = 204
        val notchW = DimensionUtils.dpToPixels(context, 6)
        val notchH = DimensionUtils.dpToPixels(context, 56)
        val left = if (host.settings.railSide == RailSide.LEFT) 0f else (width - notchW).toFloat()
        val rect = RectF(left, (height - notchH) / 2f, left + notchW, (height + notchH) / 2f)
        c.drawRoundRect(rect, notchW / 2f, notchW / 2f, paint)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                downTime = event.eventTime
                dragging = false
                opened = false
                // When params is missing or not WindowManager.LayoutParams, the start falls back
                // to 0.
                startLayoutY = (host.params as? WindowManager.LayoutParams)?.y ?: 0
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                // The sign is flipped on the right edge, so a positive value always means a move
                // toward the screen center.
                val inwardDx = if (host.settings.railSide == RailSide.LEFT) dx else -dx

                // Moving starts only after a long press held in place, so an accidental brush doesn't
                // move the rail.
                if (!dragging && !opened &&
                    event.eventTime - downTime >= ViewConfiguration.getLongPressTimeout() &&
                    abs(dx) < touchSlop && abs(dy) < touchSlop
                ) {
                    dragging = true
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                }
                if (dragging) {
                    val params = host.params as? WindowManager.LayoutParams
                    if (params != null) {
                        val minY = host.statusBarHeight()
                        // The lowest allowed position leaves the rail width plus 150dp above the
                        // screen bottom; the same bounds are recomputed on drop, so the saved
                        // fraction is measured against the same range.
                        val maxY = host.screenSize().height - host.railWidth() -
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    150f,
                                    host.themedContext().resources.displayMetrics
                                ).toInt()
                        params.y = (startLayoutY + dy.toInt()).coerceIn(minY, maxY)
                        // A failing layout update is swallowed, leaving the window where it was.
                        runCatching { (host.windowManager as WindowManager).updateViewLayout(this, params) }
                    }
                } else if (!opened && inwardDx > TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        28f,
                        context.resources.displayMetrics
                    ).toInt()
                ) {
                    // A swipe inward opens the quick-action rail.
                    opened = true
                    HapticFeedback.performTickHaptic(this)
                    host.showRail()
                }
            }

            MotionEvent.ACTION_UP -> {
                // A drag that started but never moved still reaches here and saves the current
                // position and the side under the finger.
                if (dragging) {
                    // Save the new side and position.
                    val x = event.rawX
                    val params = host.params as? WindowManager.LayoutParams
                    if (params != null) {
                        val minY = host.statusBarHeight()
                        val maxY = host.screenSize().height - host.railWidth() -
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    150f,
                                    host.themedContext().resources.displayMetrics
                                ).toInt()
                        // span is at least 1, so a screen too short for the range doesn't divide
                        // by zero. Example: minY 100, maxY 1100 and a dropped y of 600 give a
                        // fraction of 0.5.
                        val span = (maxY - minY).coerceAtLeast(1)
                        val fraction = ((params.y - minY).toFloat() / span).coerceIn(0f, 1f)
                        // Pick the nearer screen edge after drop.
                        val side =
                            if (x < host.screenSize().width / 2f) RailSide.LEFT else RailSide.RIGHT
                        ContextManager.settings.updateSettings(SideRailUpdate(side, fraction))
                    }
                } else if (!opened && abs(event.rawX - downX) < touchSlop && abs(event.rawY - downY) < touchSlop) {
                    performClick() // A tap that didn't move counts as a click.
                }
                dragging = false
            }

            // A cancelled drag leaves the window where it was moved to but saves nothing, since
            // only ACTION_UP writes the settings.
            MotionEvent.ACTION_CANCEL -> dragging = false

            else -> return false
        }
        // Down, move, up and cancel are all consumed; every other action returns false.
        return true
    }

    /**
     * Opens the rail for both touch taps and accessibility clicks before running the default click
     * handling.
     */
    override fun performClick(): Boolean {
        host.showRail(); return super.performClick()
    }
}
