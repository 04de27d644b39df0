/*
 * Puts a content row over a strip of action cells anchored to the end edge and slides the content
 * sideways to reveal them. A horizontal drag moves the content with the finger. On release it
 * settles open past 40 percent of the strip width and closed otherwise. A long press opens it, and
 * tapping a cell runs that cell's action and closes. onInterceptTouchEvent records the touch start
 * and decides when a drag begins; onTouchEvent reads that shared state while moving.
 */
package app.ui3

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.MathUtils
import app.overlay.AccessibilityHelper
import app.util.DesignSettings
import app.util.HapticFeedback
import app.util.IconViewFactory
import kotlin.math.abs

class SwipeActionView(
    context: Context,
    private val content: LinearLayout,
    val items: List<ActionItem>
) : FrameLayout(context) {

    private val theme = DesignSettings.getThemeColorsFor(context)
    private val actionWidth = DesignSettings.dpToPixels(context, 76)
    @JvmField val actionsLayout = LinearLayout(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var downX = 0f
    private var downY = 0f
    private var startTranslation = 0f
    private var dragging = false
    @JvmField var isOpen = false

    /**
     * Full slide distance. For example, three items at 76dp on a density of 2 give 3 × 152 = 456
     * px.
     */
    private val maxTx: Float
        get() = actionWidth.toFloat() * items.size

    // Direction in which the content slides to reveal the trailing actions.
    private val sign: Float
        get() = if (layoutDirection == LAYOUT_DIRECTION_RTL) 1f else -1f

    init {
        val iconSizeDp = 22

        actionsLayout.orientation = LinearLayout.HORIZONTAL

        for (item in items) {
            // Style is matched by enum position: ordinal 4 takes the theme's danger fill, ordinal
            // 5 a fixed fill and tint, and any other style the theme's action colors.
            val (bg, tint) = when (item.style.ordinal) {
                4 -> theme.danger to theme.actionTint
                5 -> -16743783 to -1
                else -> theme.actionFill to theme.actionTint
            }

            val cell = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(bg)
                isClickable = true
            }

            val iconView = IconViewFactory.createIcon(context, item.count, tint, iconSizeDp)
            cell.addView(iconView, LinearLayout.LayoutParams(
                DesignSettings.dpToPixels(context, iconSizeDp),
                DesignSettings.dpToPixels(context, iconSizeDp)
            ))

            val labelText = TextView(context).apply {
                text = item.label
                TextStyler.applyStyle(this, TextStyle2.Caption, tint)
                gravity = Gravity.CENTER
                maxLines = 2
            }
            cell.addView(labelText, LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = DesignSettings.dpToPixels(context, 4)
            })

            cell.contentDescription = item.label
            cell.isFocusable = true
            cell.accessibilityDelegate = ClickableAccessibilityDelegate()
            cell.setOnClickListener {
                item.action.invoke()
                close()
            }

            actionsLayout.addView(cell, LinearLayout.LayoutParams(actionWidth, LayoutParams.MATCH_PARENT))
        }

        // Added before the content, so the FrameLayout draws the strip underneath, where the
        // content's opaque surface background covers it.
        addView(actionsLayout, LayoutParams(
            actionWidth * items.size, LayoutParams.MATCH_PARENT, Gravity.END
        ))

        content.setBackgroundColor(theme.surface)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Invisible at rest; drags and settle make it visible again.
        actionsLayout.visibility = INVISIBLE

        // Returning true consumes the long press; a row that is already open stays open.
        content.setOnLongClickListener {
            if (!isOpen) open()
            true
        }

        setAccessibilityDelegate(AccessibilityHelper(3, this))
    }

    fun open() {
        isOpen = true
        // In a left-to-right layout the target is negative, for example −456 px, so the content
        // slides left.
        settle(sign * maxTx)
        HapticFeedback.performTickHaptic(this)
    }

    fun close() {
        isOpen = false
        settle(0f)
    }

    /**
     * Shows the actions before moving. With reduced motion the content jumps to target, and the
     * strip hides at once when closing. Otherwise the content animates for 250 ms, then target
     * goes to a HideRunnable.
     */
    private fun settle(target: Float) {
        actionsLayout.visibility = VISIBLE
        if (DesignSettings.isReduceMotion(context)) {
            content.translationX = target
            if (target == 0f) actionsLayout.visibility = INVISIBLE
        } else {
            content.animate()
                .translationX(target)
                .setDuration(250)
                .setInterpolator(Animations.DECELERATE_INTERPOLATOR)
                .withEndAction(HideRunnable(target, this))
                .start()
        }
    }

    /**
     * A drag starts once horizontal travel exceeds the touch slop and is more than 1.5 times the
     * vertical travel. With a slop of 16, dx 30 and dy 15 start a drag, but dx 30 and dy 25 do
     * not. After that the parent may not intercept, and returning true sends the rest of the
     * gesture to onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                startTranslation = content.translationX
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(ev.x - downX) > touchSlop && abs(ev.x - downX) > abs(ev.y - downY) * 1.5f) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    actionsLayout.visibility = VISIBLE
                }
            }
        }
        return dragging
    }

    /**
     * Measured after super so the strip takes exactly the content's measured height and the full
     * width of all cells.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val actionWidthSpec = MeasureSpec.makeMeasureSpec(actionWidth * items.size, MeasureSpec.EXACTLY)
        val actionHeightSpec = MeasureSpec.makeMeasureSpec(content.measuredHeight, MeasureSpec.EXACTLY)
        actionsLayout.measure(actionWidthSpec, actionHeightSpec)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return super.onTouchEvent(e)
                // The offset is the start translation plus finger travel, clamped to the open
                // range. With maxTx 456 in a left-to-right layout, starting at 0 with dx −600
                // gives −456, and starting at −456 with dx +500 stops at 0.
                val raw = startTranslation + (e.x - downX)
                content.translationX = if (sign < 0f)
                    MathUtils.clamp(raw, -maxTx, 0f)
                else
                    MathUtils.clamp(raw, 0f, maxTx)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    // With maxTx 456 the threshold is 182.4 px, so releasing at −200 opens and
                    // releasing at −150 closes.
                    if (abs(content.translationX) > maxTx * 0.4f) open() else close()
                }
            }
        }
        // Before a drag starts, events get the default FrameLayout handling.
        return if (dragging) true else super.onTouchEvent(e)
    }
}
