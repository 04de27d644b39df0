/*
 * Shows a collapsible single-choice list: a header row with the current item's label and a
 * chevron, and below it an option list that `refresh` rebuilds each time it runs while expanded.
 * Callers set `items` and `selectedKey`, then call `refresh`, which is the only place the label,
 * accessibility text and rows are updated. Tapping the header toggles `expanded`. Tapping an
 * enabled option stores its id, passes it to `source`, collapses the list and refreshes. The
 * constructor's `options` set the order of items, and items not named there follow after.
 */
package app.ui3

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.graphics.Rect
import app.util.DesignSettings
import app.util.IconViewFactory
import com.synoria.capture.R

/**
 * `source` is called with the chosen id; its return value is ignored here.
 */
class DropdownSelector(ctx: Context, private val options: List<String>, private val source: (Any?) -> Any?) : LinearLayout(ctx) {
    /**
     * Assigning `items` or `selectedKey` redraws nothing; `refresh` must follow.
     */
    var items: List<OptionItem> = emptyList()
    var selectedKey: String = ""
    /** Optional extra row appended after all options. Hidden when null. */
    var moreExtra: Pair<String, () -> Unit>? = null
    private val theme = DesignSettings.getThemeColorsFor(ctx)
    private val header = LinearLayout(ctx)
    private val label = TextView(ctx)
    private val chevron: ImageView
    private val optionList = LinearLayout(ctx)
    /**
     * Changing this from outside takes effect only on the next `refresh`.
     */
    var expanded = false

    init {
        orientation = VERTICAL

        header.orientation = HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.minimumHeight = DesignSettings.dpToPixels(ctx, 48)
        header.background = createRippleDrawable(theme.surface, getOverlayColor(theme), theme.divider, ctx, 6)
        header.setPaddingRelative(DesignSettings.dpToPixels(ctx, 14), 0, DesignSettings.dpToPixels(ctx, 10), 0)
        header.isClickable = true
        header.isFocusable = true
        TextStyler.applyStyle(label, TextStyle.Headline, theme.textPrimary)
        label.maxLines = 1
        label.ellipsize = TextUtils.TruncateAt.END
        header.addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // `chevron` is declared without an initializer, so it is assigned here before the header
        // uses it.
        chevron = IconViewFactory.createIcon(ctx, R.drawable.ic_chevron_down, theme.onSurface, 20)
        header.addView(chevron, LayoutParams(DesignSettings.dpToPixels(ctx, 20), DesignSettings.dpToPixels(ctx, 20)))

        header.setOnClickListener {
            expanded = !expanded
            refresh()
        }
        addView(header, createLayoutParams())

        optionList.orientation = VERTICAL
        optionList.background = createDefaultRoundedDrawable(ctx, theme.surface, 6, theme.divider)
        optionList.visibility = GONE
        addView(optionList, createLayoutParams().apply {
            topMargin = DesignSettings.dpToPixels(ctx, 6)
        })
    }

    fun refresh() {
        val current = items.firstOrNull { it.id == selectedKey }
        // If no item matches `selectedKey`, e.g. the default empty key, the header shows the
        // placeholder and announces "none".
        label.text = current?.label ?: "Record type"
        val selectedName = current?.label ?: "none"
        header.contentDescription = "Record type: $selectedName. Double tap to ${if (expanded) "close the list" else "change it"}."
        chevron.rotation = if (expanded) 180f else 0f

        val list = optionList
        // Old rows are dropped on every call and the list is rebuilt only when expanded, so any
        // change to items or selection shows on the next open.
        list.removeAllViews()
        if (!expanded) {
            list.visibility = GONE
            return
        }

        // This follows the order of `options`: ids with no matching item are skipped, and a
        // repeated id yields a repeated row. For example, options [b, a] with items [a, b, c] give
        // b, a, then c.
        val eligible = options.mapNotNull { id -> items.firstOrNull { it.id == id } }
        // These are items not named in `options`, kept in `items` order after the listed ones.
        val ineligible = items.filterNot { options.contains(it.id) }
        val ordered = eligible + ineligible
        ordered.forEachIndexed { index, option ->
            if (index > 0) {
                list.addView(View(context).apply {
                    setBackgroundColor(theme.divider)
                }, LinearLayout.LayoutParams(-1, 1).apply {
                    marginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics).toInt()
                })
            }
            val row = createOptionRow(
                option.label + if (option.selectedFlag) " \u2605" else "",
                option.hint,
                option.id == selectedKey,
                option.enabled,
                {
                    // `selectedKey` is set before `source` runs, so anything `source` reads
                    // already sees the new choice.
                    selectedKey = option.id
                    source(option.id)
                    expanded = false
                    refresh()
                },
            )
            list.addView(row)
        }
        // The extra row follows a full-width divider. It is never marked selected and is always
        // enabled, and it collapses the list before running its action.
        moreExtra?.let { (moreLabel, action) ->
            list.addView(View(context).apply {
                setBackgroundColor(theme.divider)
            }, LinearLayout.LayoutParams(-1, 1))
            list.addView(createOptionRow(moreLabel, null, false, true) {
                expanded = false
                refresh()
                action()
            })
        }
        list.visibility = VISIBLE
        // This is posted so it runs after layout, when width and height include the opened list;
        // it asks scrolling ancestors to bring the whole dropdown into view.
        list.post {
            requestRectangleOnScreen(Rect(0, 0, width, height), false)
        }
    }

    private fun createOptionRow(text: String, subtitleText: String?, selected: Boolean, enabled: Boolean, onClick: () -> Unit): LinearLayout {
        val ctx = context
        return LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = DesignSettings.dpToPixels(ctx, 48)
            setPaddingRelative(DesignSettings.dpToPixels(ctx, 14), DesignSettings.dpToPixels(ctx, 6), DesignSettings.dpToPixels(ctx, 12), DesignSettings.dpToPixels(ctx, 6))
            val rippleColor = getOverlayColor(theme)
            val accentColor = theme.accent
            val primaryColor = theme.textPrimary
            val secondaryColor = theme.textSecondary
            background = createRippleDrawable(Color.TRANSPARENT, rippleColor, Color.TRANSPARENT, ctx, 0)
            isClickable = true
            isFocusable = true
            // Disabled rows are dimmed to 55% opacity and ignore taps through both `isEnabled` and
            // the check in the listener.
            alpha = if (enabled) 1f else 0.55f
            isEnabled = enabled
            setOnClickListener { if (enabled) onClick() }

            val textColumn = LinearLayout(ctx).apply {
                orientation = VERTICAL
                // The selected row uses the accent color in Headline style and gets a check icon;
                // the other rows use Body style.
                addView(TextStyler.createStyledText(ctx, text, if (selected) TextStyle.Headline else TextStyle.Body, if (selected) accentColor else primaryColor))
                if (subtitleText != null) {
                    addView(TextStyler.createStyledText(ctx, subtitleText, TextStyle.Footnote, secondaryColor))
                }
            }
            addView(textColumn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            if (selected) {
                addView(IconViewFactory.createIcon(ctx, R.drawable.ic_check, accentColor, 20), LayoutParams(DesignSettings.dpToPixels(ctx, 20), DesignSettings.dpToPixels(ctx, 20)))
            }
            // Any non-null subtitle is announced after ", unavailable:", whether or not the row is
            // enabled.
            contentDescription = text + (if (selected) ", selected" else "") + (subtitleText?.let { ", unavailable: $it" } ?: "")
        }
    }
}
