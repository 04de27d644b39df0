/*
 * Stacks an optional header, a rounded inner container for the rows, and an optional footer. Rows
 * go in only through addRow, which adds them to the inner container so they always sit between
 * header and footer. addRow also puts a thin separator before every row after the first, and
 * rowCount decides when one is needed.
 */
package app.ui3

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.util.DesignSettings
import app.media.UiHelpers
import app.view.ViewUtils

/**
 * Grouped-inset row container. Rounded corners, fill colour,
 * 1px separators between rows.
 */
class RowGroupView(
    context: Context,
    header: CharSequence? = null,
    footer: CharSequence? = null,
    fillColor: Int? = null
) : LinearLayout(context) {

    /**
     * Counts only rows added through addRow; the setter is private so the count cannot drift from
     * the separators.
     */
    var rowCount: Int = 0
        private set

    /** The compiled default-argument call form: [mask] leaves the fill colour at its default. */
    constructor(mask: Int, context: Context, header: CharSequence?, footer: CharSequence?) : this(context, header, footer)

    /** The same group with its header named [title], as the setup guide passes it. */
    constructor(context: Context, title: CharSequence?, footer: CharSequence?) : this(context, title, footer, null)

    private val theme: ThemeColors = DesignSettings.getThemeColorsFor(context)
    private val rowsContainer = LinearLayout(context)

    init {
        orientation = VERTICAL

        // Optional header
        if (header != null) {
            val headerView = TextStyles.createStyledText(context, header, TextStyle2.Headline, theme.textPrimary)
            headerView.setPaddingRelative(
                DesignSettings.dpToPixels(context, 4), DesignSettings.dpToPixels(context, 0),
                DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 8)
            )
            ViewUtils.setHeading(headerView, true)
            addView(headerView, createLayoutParams(0, 0, 7))
        }

        // Rounded container for rows
        rowsContainer.setOrientation(VERTICAL)
        // Group fill defaults to the theme fill colour; corner radius follows the density setting.
        val effectiveFill = fillColor ?: theme.fillColor
        // Maps the density enum's first three ordinals to a corner radius, so ordinal 1 gives
        // 22dp. Any other ordinal throws.
        val radiusDp = when (DesignSettings.getDensity().ordinal) {
            0 -> 26
            1 -> 22
            2 -> 18
            else -> throw NoWhenBranchMatchedException()
        }
        // The theme card background is passed as the drawable's second colour, the same colour the
        // separators use.
        rowsContainer.setBackground(
            createDefaultRoundedDrawable(context, effectiveFill, radiusDp, theme.cardBackground, 16)
        )
        clipToRoundedOutline(rowsContainer)
        addView(rowsContainer, createLayoutParams(0, 0, 7))

        // Optional footer — shown only when not blank and at most 40 chars
        val footerOk = footer == null || (!footer.isBlank() && footer.length <= 40)
        // A footer longer than 40 characters, or one made only of whitespace, is silently dropped.
        if (footer != null && footerOk) {
            val footerView = TextStyles.createStyledText(context, footer, TextStyle2.Footnote, theme.textSecondary)
            footerView.setPaddingRelative(
                DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 8),
                DesignSettings.dpToPixels(context, 16), 0
            )
            addView(footerView, createLayoutParams(0, 0, 7))
        }
    }

    /** Add a row to the group. Separators render at the left inset matching the row's content. */
    fun addRow(row: LinearLayout) {
        // The first row gets no separator, so separators only ever sit between rows.
        if (rowCount > 0) {
            // Match separator inset to the row's left content edge (icon gutter or text padding)
            val insetDp = if (row is SettingsRow) row.separatorInsetDp else 16
            // Only SettingsRow reports its own inset, 58dp with an icon and 16dp without; any
            // other row uses 16dp.
            val sep = View(getContext())
            sep.setBackgroundColor(theme.cardBackground)
            // Height is one raw pixel, not dp, so the line stays a hairline at every density.
            val sepParams = LayoutParams(
                LayoutParams.MATCH_PARENT, 1
            )
            sepParams.setMarginStart(UiHelpers.dpToPx(getContext(), 1, insetDp.toFloat()).toInt())
            rowsContainer.addView(sep, sepParams)
        }
        rowsContainer.addView(row, createLayoutParams(0, 0, 7))
        rowCount++
    }

    /** [addRow] under the simple form's name (DuplicateCheckPanel's field groups). */
    fun add(view: View) = addRow(view as LinearLayout)

    /**
     * Re-applies visibility after rows were shown or hidden: a separator shows only between two
     * visible rows, and the group is gone while none of its rows is visible.
     */
    fun refresh() {
        var anyVisible = false
        // Rows sit at even indexes; the separator before row i is child i - 1.
        for (i in 0 until rowsContainer.childCount step 2) {
            val shown = rowsContainer.getChildAt(i).visibility == View.VISIBLE
            if (i > 0) rowsContainer.getChildAt(i - 1).visibility = if (shown && anyVisible) View.VISIBLE else View.GONE
            if (shown) anyVisible = true
        }
        visibility = if (anyVisible) View.VISIBLE else View.GONE
    }

    /** [addRow] under the name the call screens use. */
    fun row(row: LinearLayout) = addRow(row)
}

/** The grouped card under the names some screens use. */
typealias GroupLayout = RowGroupView
typealias FieldGroup = RowGroupView
