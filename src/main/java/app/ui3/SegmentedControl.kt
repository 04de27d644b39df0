/*
 * Shows a row of equal-width text options with a rounded highlight view that slides behind the
 * selected one. It stacks the options into a column when any label's longest word can't fit its
 * share of the width. A tap updates selectedIndex, recolors the labels, animates the highlight and
 * then calls the listener with the index. onMeasure picks the orientation before the children are
 * measured. onLayout re-places the highlight without animation once label sizes and positions are
 * known, since updateIndicator does nothing while they are still zero.
 */
package app.ui3

import app.ui3.Animations.animateThumb
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.util.DesignSettings

class SegmentedControl(
    ctx: Context,
    internal val items: List<String>,
    initialIndex: Int,
    internal val listener: ((Int) -> Any?)?
) : FrameLayout(ctx) {
    private val palette = DesignSettings.getThemeColorsFor(ctx)
    private val indicator = View(ctx)
    private val optionBar = LinearLayout(ctx)
    private val labels = arrayListOf<TextView>()
    /**
     * The index is clamped into range: initialIndex 5 with three items becomes 2. With no items
     * the range collapses to 0..0.
     */
    var selectedIndex = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        internal set
    /**
     * True while the options are stacked. Only onMeasure changes it, and updateIndicator reads it
     * to choose the axis of movement.
     */
    private var vertical = false

    init {
        val dark = palette.dark

        this.background = ThemedViews.createDefaultRoundedDrawable(ctx, palette.background, 6, 0, 24)

        val outer = DesignSettings.dpToPixels(ctx, 4)

        this.setPaddingRelative(outer, outer, outer, outer)

        // In dark mode the highlight uses a fixed gray with no shadow. Otherwise it takes the
        // accent color with a slight elevation.
        indicator.background = ThemedViews.createDefaultRoundedDrawable(ctx, if (dark) 0xFF48484A.toInt() else palette.accent, 3, 0, 24)

        indicator.elevation = if (dark) 0f else DesignSettings.dpToPixelsFloat(ctx, 1.5f)

        // The indicator is added before optionBar and given less elevation, so it draws beneath
        // the labels. It starts 0 wide and stays invisible until updateIndicator sizes it.
        addView(indicator, LayoutParams(0, DesignSettings.dpToPixels(ctx, 48)))

        optionBar.orientation = LinearLayout.HORIZONTAL

        addView(optionBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        optionBar.elevation = DesignSettings.dpToPixelsFloat(ctx, 3)

        for ((index, item) in items.withIndex()) {
            val label = TextView(ctx).apply {
                text = item
                gravity = Gravity.CENTER
                minHeight = DesignSettings.dpToPixels(ctx, 48)
                setPaddingRelative(
                    DesignSettings.dpToPixels(ctx, 6),
                    DesignSettings.dpToPixels(ctx, 8),
                    DesignSettings.dpToPixels(ctx, 6),
                    DesignSettings.dpToPixels(ctx, 8)
                )
                TextStyles.applyStyle(this, TypeScale.SubheadStrong, palette.selectedText)
                contentDescription = item
                isFocusable = true
                // Reports each label to accessibility services under RadioButton's class name. The
                // lambda reads whether this label's index is the current selection.
                accessibilityDelegate = AccessibilityActionDelegate(RadioButton::class.java.name, 0, { selectedIndex == index })
                isClickable = true
                // The state is updated before the listener runs, so the listener sees the new
                // selectedIndex. Tapping the option that is already selected still calls the
                // listener.
                setOnClickListener {
                    selectedIndex = index
                    updateTextColors()
                    updateIndicator(true)
                    listener?.invoke(index)
                }
            }

            labels += label

            optionBar.addView(label, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }

        updateTextColors()
    }

    /**
     * The selected label gets selectedText and every other label gets unselectedText. This runs
     * once at construction and after each tap.
     */
    internal fun updateTextColors() {
        for ((index, label) in labels.withIndex()) {
            label.setTextColor(if (index == selectedIndex) palette.selectedText
            else
                palette.unselectedText)
        }
    }

    // Moves the highlight behind the selected option, down the column when stacked, across the row otherwise.
    internal fun updateIndicator(animate: Boolean) {
        val params = indicator.layoutParams as LayoutParams

        if (vertical) {
            val selectedLabel = labels[selectedIndex]

            val height = selectedLabel.height

            // A zero height means the labels are not laid out yet, so the highlight stays put
            // until the next onLayout pass.
            if (height > 0) {
                // Layout params are assigned only when they differ, because assigning them
                // requests another layout and this method runs from onLayout.
                if (params.width != LayoutParams.MATCH_PARENT || params.height != height) {
                    params.width = LayoutParams.MATCH_PARENT
                    params.height = height
                    indicator.layoutParams = params
                }

                // Label tops are relative to optionBar, which sits at the same padded origin as
                // the indicator, so the top serves directly as the offset.
                val targetY = selectedLabel.top.toFloat()

                if (animate) animateThumb(indicator, 0f, targetY)
                else {
                    // Cancelling any running slide keeps it from overwriting the position set
                    // here.
                    indicator.animate().cancel()
                    indicator.translationX = 0f
                    indicator.translationY = targetY
                }
            }
        } else {
            // For example, a width of 300 with 12 px of padding on each side leaves 276, so each
            // of three options is 92 px wide. Integer division drops any remainder.
            val optionWidth = if (items.isEmpty()) 0
            else (width - paddingLeft - paddingRight) / items.size

            if (optionWidth > 0) {
                var height = optionBar.height

                var heightOrNull = height.takeIf { it > 0 }

                if (heightOrNull != null) {
                    height = heightOrNull

                    if (params.width != optionWidth || params.height != height) {
                        params.width = optionWidth

                        params.height = height

                        indicator.layoutParams = params
                    }

                    // In RTL the first option sits at the right, so the index is mirrored. With
                    // three items, index 0 maps to slot 2, giving a targetX of 184 at 92 px per
                    // option.
                    val effectiveIndex = if (layoutDirection == LAYOUT_DIRECTION_RTL) items.size - 1 - selectedIndex else selectedIndex

                    val targetX = (effectiveIndex * optionWidth).toFloat()

                    if (animate) animateThumb(indicator, targetX, 0f)
                    else {
                        indicator.animate().cancel()

                        indicator.translationY = 0f

                        indicator.translationX = targetX
                    }
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight

        // With an UNSPECIFIED width the size sets no limit, so the current orientation is kept.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Stack the options when the longest word of any label doesn't fit its segment.
            val needsVertical = items.size >= 2 && availableWidth > 0 && (availableWidth / items.size).let { optionWidth ->
                labels.any { label ->
                    val labelAvailableWidth = optionWidth - label.paddingLeft - label.paddingRight

                    // Splitting on spaces and newlines means only a single word that can't be
                    // broken forces stacking. For example, 300 px shared by three items gives 100
                    // px per segment. Removing 24 px of label padding leaves 76 px, so an 80 px
                    // word switches to a column.
                    val largestWord = label.text.toString().split(' ', '\n').maxOfOrNull { label.paint.measureText(it) } ?: 0f

                    largestWord > labelAvailableWidth
                }
            }

            // Params and padding are rebuilt only when the orientation changes. This happens
            // before super.onMeasure, so the children are measured with the new values.
            if (needsVertical != vertical) {
                vertical = needsVertical

                optionBar.orientation = if (needsVertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

                for (label in labels) {
                    // When stacked, each label takes the full width and wraps its height, with
                    // start-aligned text and a wider start padding. Otherwise each label takes an
                    // equal weighted share of the row.
                    label.layoutParams = if (needsVertical) LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    else LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)

                    label.minHeight = DesignSettings.dpToPixels(context, 48)

                    label.gravity = if (needsVertical) Gravity.CENTER_VERTICAL or Gravity.START else Gravity.CENTER

                    label.setPaddingRelative(
                        DesignSettings.dpToPixels(context, if (needsVertical) 12 else 6),
                        DesignSettings.dpToPixels(context, 8),
                        DesignSettings.dpToPixels(context, 6),
                        DesignSettings.dpToPixels(context, 8)
                    )
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // This runs after the children are placed, so the label heights, tops and bar height that
        // updateIndicator reads are current. Layout passes snap the highlight into place instead
        // of animating it.
        updateIndicator(animate = false)
    }
}
