package app.ui3

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.util.DesignSettings

/**
 * A wrapping group of choice chips, one per label; a chip's id is its label's index. In
 * single-select mode exactly one chip is selected; in multi-select mode a tap toggles its chip.
 * [onSelectionChanged] gets the new set of ids after every tap.
 */
class ChipGroupView(
    context: Context,
    labels: List<CharSequence?>,
    selected: Set<Int>,
    @JvmField val multiSelect: Boolean,
    @JvmField val onSelectionChanged: (Set<Int>) -> Any?,
) : FrameLayout(context) {

    @JvmField var selection: Set<Int> = selected
    private val chips = ArrayList<TextView>()
    private val gap = DesignSettings.dpToPixels(context, 8)

    /** The ids of the selected chips. */
    val checkedIds: Set<Int> get() = selection

    init {
        labels.forEachIndexed { id, label ->
            val chip = TextView(context)
            chip.text = label
            chip.contentDescription = label
            chip.isFocusable = true
            chip.setOnClickListener(FilterChipClickListener(this, id, chip))
            chips.add(chip)
            addView(chip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        refreshChecks()
    }

    /** Restyles every chip from [selection]. */
    fun refreshChecks() {
        chips.forEachIndexed { id, chip ->
            val on = id in selection
            chip.isSelected = on
            ThemedViews.applyButtonStyle(chip, on, true)
            chip.accessibilityDelegate = AccessibilityActionDelegate(
                if (multiSelect) "android.widget.CheckBox" else "android.widget.RadioButton", 0) { chip.isSelected }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (!unbounded && x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0; y += rowHeight + gap; rowHeight = 0
            }
            x += child.measuredWidth + gap
            widest = maxOf(widest, x - gap)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0; y += rowHeight + gap; rowHeight = 0
            }
            val left = paddingLeft + x
            val top = paddingTop + y
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
