/*
 * Places visible children in 48dp rows: chips first, flowing and wrapping at their measured width,
 * then fixed cells stepped by a density-dependent stride. computeLayout does all of the placement.
 * onMeasure calls it with measuring on to get the row count and height. onLayout calls it again
 * with measuring off, reusing the measured sizes, and mirrors x for right-to-left layouts. This
 * means onLayout depends on the latest onMeasure having run with the same available width.
 */
package app.ui3

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import app.util.cachedDensity
import app.util.getDensityValue
import app.util.getPaddingForHeight
import app.util.preferences

/**
 * Lays out children left-to-right, wrapping to new rows as needed.
 *
 * [ChipButton] children flow first at their own measured width; the remaining children
 * follow as fixed 48dp cells spaced by the current density's cell size. Every row is
 * 48dp tall.
 */
internal class FlowLayout(context: Context) : ViewGroup(context) {

    /**
     * offsetX is measured from the start edge inside the padding, and row is a zero-based row
     * index.
     */
    private data class ItemPosition(val view: View, val offsetX: Int, val row: Int)

    private val inset: Int
        get() {
            // Recomputed on every read from the compact button density. Cell offsets are shifted
            // toward the start edge by this amount.
            return getPaddingForHeight(getDensityValue(ButtonSize.COMPACT)).dpToPx()
        }

    fun Int.dpToPx(): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).toInt()

    // Computes the view-to-position mapping and the row count for a given available width.
    private fun computeLayout(availableWidth: Int, measureChildren: Boolean): Pair<List<ItemPosition>, Int> {
        val positions = mutableListOf<ItemPosition>()
        val chipSpacing = 8.dpToPx()
        val cellSpacing = 4.dpToPx()

        // Density from preferences, cached after the first lookup.
        var density = cachedDensity
        // The first layout fills the shared cached density. An unknown stored key falls back to
        // COMPACT.
        if (density == null) {
            val key = preferences?.getString("density", "compact") ?: "compact"
            density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
            cachedDensity = density
        }
        val cellSize = density.sizeFor(ButtonSize.COMPACT).dpToPx()
        val cellStride = cellSize + cellSpacing

        // GONE children take no space and get no position. INVISIBLE children still take their
        // slot.
        val visible = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != View.GONE }
        val chips = visible.filter { it is ChipButton }
        val cells = visible.filter { it !is ChipButton }

        var x = 0
        var row = 0
        for (item in chips) {
            if (measureChildren) {
                item.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
            }
            // A chip wraps only when the row already holds something, so a chip wider than the row
            // still gets a row to itself. Example: at width 300 with 8px spacing, chips of 120,
            // 120 and 80 land at x 0 and 128 on row 0, and the third moves to row 1 because 80 +
            // 256 > 300.
            if (x > 0 && item.measuredWidth + x > availableWidth) {
                row++
                x = 0
            }
            positions.add(ItemPosition(item, x, row))
            x += item.measuredWidth + chipSpacing
        }

        // The trailing spacing after the last chip is dropped. In the example above this gives 88
        // − 8 = 80, and the cells then start 4dp after the chips.
        val chipsWidth = if (chips.isEmpty()) 0 else x - chipSpacing
        var cursor = if (chips.isEmpty()) 0 else 4.dpToPx() + chipsWidth
        val cellsWidth = cells.size * cellSize + (cells.size - 1).coerceAtLeast(0) * cellSpacing
        // Cells move to a new row when they don't all fit after the chips.
        if (cells.isNotEmpty() && cellsWidth + cursor > availableWidth && cursor > 0) {
            // For example, with 40px cells and 4px spacing, three cells need 3·40 + 2·4 = 128.
            // After 84px of chips on a 200px row, that fits (212 > 200 is false only without the
            // chips), so here they would wrap.
            row++
            cursor = 0
        }
        for (item in cells) {
            if (measureChildren) {
                item.measure(
                    MeasureSpec.makeMeasureSpec(48.dpToPx(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(48.dpToPx(), MeasureSpec.EXACTLY)
                )
            }
            // Once the cells are on their own rows, they wrap one at a time whenever the next cell
            // would pass the right edge.
            if (cursor > 0 && cursor + cellSize > availableWidth) {
                row++
                cursor = 0
            }
            positions.add(ItemPosition(item, cursor - inset, row))
            cursor += cellStride
        }

        // The row count is the highest row index plus one. An empty layout still reports one row.
        return Pair(positions, (positions.maxOfOrNull { it.row } ?: 0) + 1)
    }

    // ── ViewGroup overrides ───────────────────────────────────────────────────────────────────

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    /**
     * Any non-null params are accepted, since this layout reads only the children's measured
     * sizes.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p != null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val (_, rows) = computeLayout(width - paddingLeft - paddingRight, measureChildren = true)

        // The width is taken from the spec size whatever its mode, and the height is always a
        // whole number of 48dp rows plus vertical padding.
        setMeasuredDimension(width, paddingTop + rows * 48.dpToPx() + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val availableWidth = r - l - paddingLeft - paddingRight
        val (positions, _) = computeLayout(availableWidth, measureChildren = false)
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL

        for (pos in positions) {
            val w = pos.view.measuredWidth
            // In RTL the start offset is counted from the right edge, so the first item ends up
            // rightmost.
            val x = if (isRtl) paddingLeft + availableWidth - pos.offsetX - w else paddingLeft + pos.offsetX
            val y = paddingTop + pos.row * 48.dpToPx()
            pos.view.layout(x, y, x + w, y + pos.view.measuredHeight)
        }
    }
}
