/*
 * Builds a vertical bottom-sheet panel with a grabber bar, an optional header with title and
 * subtitle, a scroll area holding `content`, and a footer with a divider above it; the footer and
 * divider stay hidden until `setFooter` gives them views. The scroll has height 0 and weight 1, so
 * it takes whatever height the other children leave. `installDragToClose` makes the grabber and
 * header drag the whole sheet through `translationY`, and a release either dismisses it or springs
 * it back. `dispatchOnSheetOpen` and `measureAndApplyMinHeight` read measured heights, so they
 * only act as intended after a layout pass.
 */
package app.ui3

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import app.util.DesignSettings

/**
 * When both title and subtitle are null, no header is added to the sheet, and `installDragToClose`
 * then has only the grabber as a visible drag handle.
 */
class BottomSheetLayout(ctx: Context, title: CharSequence? = null, subtitle: String? = null) : LinearLayout(ctx) {
    val grabber = View(ctx)
    private val header = LinearLayout(ctx)
    /**
     * Callers add their own views here; it lives inside `scroll` and wraps its height, so tall
     * content scrolls instead of growing the sheet.
     */
    val content = LinearLayout(ctx).apply {
        orientation = VERTICAL
        setPaddingRelative(DesignSettings.dpToPixels(ctx, 16), DesignSettings.dpToPixels(ctx, 4), DesignSettings.dpToPixels(ctx, 16), DesignSettings.dpToPixels(ctx, 16))
    }
    val scroll = ScrollView(ctx).apply {
        addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // With this false, short content keeps its own height and is not stretched to fill the
        // scroll area.
        isFillViewport = false
        overScrollMode = OVER_SCROLL_NEVER
    }
    private val footer = LinearLayout(ctx).apply {
        orientation = VERTICAL
        visibility = GONE
        setPaddingRelative(DesignSettings.dpToPixels(ctx, 16), DesignSettings.dpToPixels(ctx, 12), DesignSettings.dpToPixels(ctx, 16), DesignSettings.dpToPixels(ctx, 12))
    }
    var onClose: (() -> Unit)? = null

    init {
        val colors = DesignSettings.getThemeColorsFor(ctx)
        orientation = VERTICAL
        background = createDefaultRoundedDrawable(ctx, colors.surface, 16)
        elevation = DesignSettings.dpToPixelsFloat(ctx, 16f)
        clipChildren = true
        grabber.background = createDefaultRoundedDrawable(ctx, ColorUtils.setAlphaComponent(colors.onSurface, 170), 999)
        grabber.contentDescription = "Drag down to close"
        val grabberParams = LayoutParams(DesignSettings.dpToPixels(ctx, 36), DesignSettings.dpToPixels(ctx, 5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = DesignSettings.dpToPixels(ctx, 8)
            bottomMargin = DesignSettings.dpToPixels(ctx, 8)
        }
        addView(grabber, grabberParams)
        header.orientation = VERTICAL
        header.setPaddingRelative(DesignSettings.dpToPixels(ctx, 20), 0, DesignSettings.dpToPixels(ctx, 20), DesignSettings.dpToPixels(ctx, 8))
        if (title != null) {
            val titleView = TextStyler.createStyledText(ctx, title, TextStyle.Title1, colors.textPrimary)
            ViewCompat.setAccessibilityHeading(titleView, true)
            header.addView(titleView)
        }
        if (subtitle != null) {
            header.addView(TextStyler.createStyledText(ctx, subtitle, TextStyle.Subhead, colors.textSecondary), createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(ctx, 2) })
        }
        if (title != null || subtitle != null) addView(header, createLayoutParams())
        // A height of 0 with weight 1 gives the scroll the space left after grabber, header and
        // footer; `measureAndApplyMinHeight` later overrides this height.
        addView(scroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Divider above the footer; shown only while the footer has content.
        val footerLine = View(ctx).apply {
            setBackgroundColor(colors.divider)
            // `setFooter` finds this divider again through the tag, since no field holds it.
            tag = "footer-line"
            visibility = GONE
        }
        // The `apply` only sets the footer background; `let` then passes `footerLine` to `addView`
        // as a full-width 1px row, and the footer itself is added on the next line, directly below
        // it.
        addView(footer.apply {
            setBackgroundColor(colors.surface)
        }.let { footerLine }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        addView(footer, createLayoutParams())
    }

    fun installDragToClose(onDismiss: () -> Unit) {
        // This is 96dp in pixels, e.g. 288px at 3x density; a release farther than this below the
        // touch-down point dismisses the sheet.
        val threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96f, context.resources.displayMetrics)
        // Both listeners share this captured value, and each ACTION_DOWN resets it.
        var downY = 0f
        val touch = View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                // Returning true on down is what lets this listener receive the move and up events
                // that follow.
                MotionEvent.ACTION_DOWN -> { downY = event.rawY; true }
                // Upward movement is clamped to 0, so the sheet never rises above its resting
                // place; a finger at rawY 500 after going down at 400 gives translationY 100.
                MotionEvent.ACTION_MOVE -> { val delta = (event.rawY - downY).coerceAtLeast(0f); translationY = delta; true }
                // Cancel is treated like up. At 3x density a 300px drag exceeds 288 and calls
                // `onDismiss`, leaving translationY as it is; a shorter drag animates back to 0
                // over 160ms.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> { val delta = (event.rawY - downY).coerceAtLeast(0f); if (delta > threshold) onDismiss() else animate().translationY(0f).setDuration(160).start(); true }
                else -> false
            }
        }
        grabber.setOnTouchListener(touch)
        header.setOnTouchListener(touch)
        val parent: ViewParent? = grabber.parent
        if (parent is View) {
            val view: View = parent
        }
    }

    /**
     * This replaces all footer views. Calling it with no arguments clears the footer and hides
     * both the footer and its divider.
     */
    fun setFooter(vararg views: View) {
        footer.removeAllViews()
        views.forEachIndexed { index, view ->
            footer.addView(view, createLayoutParams().apply {
                // Only the views after the first get a 4dp gap above them.
                if (index > 0) topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics).toInt()
            })
        }
        footer.visibility = if (views.isEmpty()) GONE else VISIBLE
        findViewWithTag<View>("footer-line")?.let { it.visibility = footer.visibility }
    }

    /**
     * Caps the sheet at [maxHeightPx]: when its content measures taller, the scroll area shrinks
     * so header, content and footer fit, and the content scrolls.
     */
    fun measureAndApplyMinHeight(maxHeightPx: Int) {
        // This uses the last measured heights, so before layout both are 0 and nothing changes.
        // For example, with height 900, max 700 and a scroll of 600, the scroll becomes 400;
        // `maxOf` stops a negative height.
        if (height <= maxHeightPx) return
        val params = scroll.layoutParams
        params.height = maxOf(0, scroll.height - (height - maxHeightPx))
        scroll.layoutParams = params
    }

    /** Shows the sheet by sliding it up from below its own height. */
    fun dispatchOnSheetOpen() {
        // The sheet starts one full height below its place, so it needs a measured height; at 0 it
        // simply appears without sliding.
        translationY = height.toFloat()
        visibility = VISIBLE
        animate().translationY(0f).setDuration(300L).setInterpolator(Animations.DECELERATE_INTERPOLATOR).start()
    }
}
