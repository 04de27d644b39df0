/*
 * Builds an expandable single-choice list. A clickable header shows the label of the current id
 * and a chevron, and tapping it toggles an inline list of option rows below. rebuildOptions is the
 * single redraw path: init, the header, setOptions and every row tap call it after changing
 * expanded, current or options, and it recreates all rows from scratch. Selection is stored by id,
 * and onSelect, when set, receives the new id after the view has already collapsed and redrawn.
 */
package app.ui3

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.DesignSettings
import app.design.Icons
import com.synoria.capture.R

class DropdownView(
    ctx: Context,
    val caption: String,
    options: List<Pair<String, String>>,    // (id, label)
    selected: String,
    val onSelect: ((String) -> Unit)?
) : LinearLayout(ctx) {

    val style = DesignSettings.getThemeColorsFor(ctx)
    /**
     * The list holds (id, label) pairs; replacing it through setOptions redraws, while assigning
     * the field directly does not.
     */
    @JvmField var options: List<Pair<String, String>> = options
    /**
     * This holds an id, not a label, and it need not appear in options.
     */
    var current = selected
    var expanded = false

    val headerRow = LinearLayout(ctx)
    val valueView = TextView(ctx)
    /**
     * It is assigned in init before the first rebuildOptions call, which reads it.
     */
    val arrow: ImageView
    val optionsContainer = LinearLayout(ctx)

    init {
        orientation = VERTICAL

        // ── Header (selected value + arrow) ─────────────────────────────────────
        headerRow.orientation = HORIZONTAL
        headerRow.gravity = Gravity.CENTER_VERTICAL
        headerRow.minimumHeight = DesignSettings.dp(ctx, 48)
        headerRow.background = ThemedViews.createRippleDrawable(
            style.surface, ThemedViews.getOverlayColor(style), style.divider, ctx, 6)
        headerRow.setPaddingRelative(DesignSettings.dp(ctx, 14), 0, DesignSettings.dp(ctx, 10), 0)
        headerRow.isClickable = true
        headerRow.isFocusable = true

        Typography.applyStyle(valueView, TextStyle2.Body, style.text)
        valueView.maxLines = 1
        valueView.ellipsize = TextUtils.TruncateAt.END
        headerRow.addView(valueView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        arrow = Icons.create(ctx, R.drawable.ic_chevron_down, style.muted, 20)
        headerRow.addView(arrow, LayoutParams(DesignSettings.dp(ctx, 20), DesignSettings.dp(ctx, 20)))

        // Opening or closing only toggles the list and redraws; no selection callback fires.
        headerRow.setOnClickListener { expanded = !expanded; rebuildOptions() }
        addView(headerRow, ThemedViews.linearParams())

        // ── Expanding options list ───────────────────────────────────────────────
        optionsContainer.orientation = VERTICAL
        optionsContainer.background = ThemedViews.createDefaultRoundedDrawable(
            ctx, style.surface, 6, style.divider, 16)
        optionsContainer.visibility = GONE
        val containerLp = ThemedViews.linearParams()
        containerLp.topMargin = DesignSettings.dp(ctx, 6)
        addView(optionsContainer, containerLp)

        // The first draw runs with expanded false, so only the header text and description are set
        // and the list stays gone.
        rebuildOptions()
    }

    val selected: String get() = current

    fun setOptions(o: List<Pair<String, String>>) {
        // current is kept even when the new list lacks it; the header then shows the raw id.
        options = o
        rebuildOptions()
    }

    fun rebuildOptions() {
        // The label is taken from the first pair whose id equals current, otherwise current
        // itself, and an empty result shows None. For example, with [("a", "Apple")], current "a"
        // shows Apple and current "b" shows b.
        val label = (options.firstOrNull { it.first == current }?.second ?: current).ifEmpty { "None" }
        valueView.text = label
        headerRow.contentDescription = "$caption: $label. Double tap to ${if (expanded) "close the list" else "change it"}."
        arrow.rotation = if (expanded) 180f else 0f

        // Rows are cleared first on every call, so a collapsed view holds no rows and an expanded
        // one is rebuilt from the current options.
        optionsContainer.removeAllViews()
        if (!expanded) { optionsContainer.visibility = GONE; return }

        options.forEachIndexed { index, (id, text) ->
            if (index > 0) {
                // A 1 px line goes before every row except the first, inset 14 dp at the start to
                // line up with the row text.
                optionsContainer.addView(View(context).apply { setBackgroundColor(style.divider) },
                    LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                        marginStart = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics).toInt()
                    })
            }
            val isSel = id == current
            val shown = text.ifEmpty { "None" }
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.minimumHeight = DesignSettings.dp(row.context, 48)
            row.setPaddingRelative(
                DesignSettings.dp(row.context, 14), DesignSettings.dp(row.context, 6),
                DesignSettings.dp(row.context, 12), DesignSettings.dp(row.context, 6))
            row.background = ThemedViews.createRippleDrawable(0, ThemedViews.getOverlayColor(style), 0, row.context, 0)
            row.isClickable = true
            row.isFocusable = true
            // The state is updated and the list collapsed before onSelect runs, so the callback
            // already sees selected equal to id.
            row.setOnClickListener { current = id; expanded = false; rebuildOptions(); onSelect?.invoke(id) }
            row.contentDescription = shown + if (isSel) ", selected" else ""
            row.addView(
                Typography.createText(context, shown,
                    if (isSel) TextStyle2.Headline else TextStyle2.Body,
                    if (isSel) style.accent else style.text),
                LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (isSel) {
                val check = Icons.create(context, R.drawable.ic_check, style.accent, 20)
                row.addView(check, LayoutParams(DesignSettings.dp(context, 20), DesignSettings.dp(context, 20)))
            }
            optionsContainer.addView(row)
        }
        optionsContainer.visibility = VISIBLE
        // This is posted so it runs after the newly shown rows are laid out, and the full new
        // height is used to scroll the whole dropdown into view.
        optionsContainer.post { requestRectangleOnScreen(Rect(0, 0, width, height), false) }
    }
}
