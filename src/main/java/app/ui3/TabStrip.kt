/*
 * A horizontally scrollable row of text tabs, with a 2dp accent bar that slides under the selected
 * one. The tabs and the bar share a FrameLayout, because a HorizontalScrollView holds a single
 * child. selectedIndex drives the text styles, the accessibility selected state and the bar
 * position. The bar can be placed only once the tabs have widths, so onLayout and a posted call
 * after relabeling both snap it into place.
 */
package app.ui3

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.tabs.TabSelectionListener
import app.util.dipToPx
import app.util.getThemeColorsFor

/**
 * Horizontal tab strip with a sliding indicator under the selected tab.
 *
 * onSelect is notified with the index of the selected tab.
 */
internal class TabStrip(
    ctx: Context,
    labels: List<String>,
    var selectedIndex: Int,
    private val onSelect: TabSelectionListener,
) : HorizontalScrollView(ctx) {

    private val c = ctx.getThemeColorsFor()
    private val tabRow = LinearLayout(ctx)
    /**
     * It starts with zero width at the bottom of the container. moveIndicator sets its width to
     * match the selected tab.
     */
    private val indicator = android.view.View(ctx).apply { setBackgroundColor(c.accent) }

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        tabRow.orientation = LinearLayout.HORIZONTAL
        val container = FrameLayout(ctx)
        container.addView(
            tabRow,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        container.addView(
            indicator, FrameLayout.LayoutParams(
                0, ctx.dipToPx(2),
                Gravity.BOTTOM
            )
        )
        addView(container)
        for ((i, label) in labels.withIndex()) {
            val tv = TextView(ctx).apply {
                text = label
                gravity = Gravity.CENTER
                minHeight = ctx.dipToPx(48)
                isClickable = true
                minWidth = ctx.dipToPx(44)
                setPaddingRelative(ctx.dipToPx(14), ctx.dipToPx(6), ctx.dipToPx(14), ctx.dipToPx(6))
                contentDescription = label
                isFocusable = true
                // The selected check reads selectedIndex when accessibility asks, so it stays
                // current without rebuilding the delegate.
                accessibilityDelegate = ClassNameAccessibilityDelegate("android.widget.TabWidget", 0) {
                    i == selectedIndex
                }
                setOnClickListener { selectTab(i, true) }
            }
            tabRow.addView(
                tv,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        // Only the text styles can be set now. The indicator waits for the first layout to get tab
        // widths.
        updateTabs()
    }

    /**
     * −1 cannot equal a real tab left edge, so the first placement is never skipped.
     */
    private var indicatorX = -1f

    // Applies the selected/normal style and color to each tab.
    private fun updateTabs() {
        for (i in 0 until tabRow.childCount) {
            val tab = tabRow.getChildAt(i) as TextView
            val selected = (i == selectedIndex)
            Scale.applyStyle(
                tab,
                if (selected) TextStyle2.SubheadStrong else TextStyle2.Subhead,
                if (selected) c.textPrimary else c.textSecondary
            )
        }
    }

    private fun moveIndicator(animated: Boolean) {
        // Does nothing when the index has no tab or the tab is not yet measured. The next layout
        // pass retries.
        val selected = tabRow.getChildAt(selectedIndex) ?: return
        if (selected.width <= 0) return
        val lp = indicator.layoutParams as FrameLayout.LayoutParams
        if (lp.width != selected.width) {
            lp.width = selected.width
            indicator.layoutParams = lp
        }
        val x = selected.left.toFloat()
        // Skips the move when the bar is already at this x, so repeated layouts don't restart an
        // animation.
        if (x == indicatorX) return
        indicatorX = x
        if (animated) {
            Animations.animateThumb(indicator, x, 0f)
        } else {
            // Cancels any running slide before jumping, so an old animation can't overwrite the
            // new translation.
            indicator.animate().cancel()
            indicator.translationX = x
        }
    }

    fun selectTab(index: Int, notify: Boolean) {
        val changed = index != selectedIndex
        selectedIndex = index
        updateTabs()
        // Slides only for a real change on a laid-out view. Otherwise it snaps. The callback fires
        // even when the same tab is picked again.
        moveIndicator(changed && isLaidOut)
        if (notify) {
            onSelect.onTabSelected(index)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Snaps, never slides, so size or label changes re-align the bar at once.
        moveIndicator(false)
    }

    fun setLabels(labels: List<String>) {
        for (i in 0 until tabRow.childCount) {
            // Extra labels are ignored, and tabs without a matching label keep their old text.
            labels.getOrNull(i)?.let {
                (tabRow.getChildAt(i) as TextView).text = it
            }
        }
        // Posted so the bar is placed after the relabeled tabs have been measured and laid out
        // with their new widths.
        post { moveIndicator(false) }
    }

    companion object {
        /**
         * The tab index to use when no other selection is given.
         */
        const val DEFAULT_INDEX = 0
    }
}
