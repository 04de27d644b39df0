/*
 * Lays out a rounded search bar: a search icon, a horizontally scrolling strip and a 40dp chevron
 * button. The strip holds one chip per facet label, followed by the text field. setFacets rebuilds
 * the strip and always moves the field back to the end, so typing follows the chips. The bar
 * passes itself to a MultiTextWatcher for text changes and to a ClickHandler for the chevron. Each
 * chip's close icon gets an ActionClickListener2 built from the bar and that chip's index.
 */
package app.ui3

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.calls.ClickHandler
import app.calls.MultiTextWatcher
import app.calls.TaskRunner
import app.ui.MappingFunction
import app.ui.ScopeChipListener
import app.util.DesignSettings
import app.util.IconPicker
import app.util.SectionHeader

class SearchFilterBar @JvmOverloads constructor(
    context: Context,
    val model: ScopeChipListener,
    @JvmField val listener: MappingFunction,
    val actions: TaskRunner
) : LinearLayout(context) {

    /**
     * Public so callers can read or set the query; it sits inside the facet strip, not directly in
     * the bar.
     */
    val edit: EditText = EditText(context)
    private val facetsLayout = LinearLayout(context)
    private val theme = DesignSettings.getThemeColorsFor(context)
    /**
     * The last list drawn, which setFacets compares against to skip redundant rebuilds.
     */
    private var facets: List<String> = emptyList()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = SectionHeader.dpToPx(context, 48)

        background = ThemedViews.createDefaultRoundedDrawable(context, theme.surface, 999, theme.border, 16)

        setPaddingRelative(SectionHeader.dpToPx(context, 12), 0, SectionHeader.dpToPx(context, 4), 0)

        addView(IconPicker.iconFor(context, IconKind.Search, theme.textSecondary, 18),
            LayoutParams(
                SectionHeader.dpToPx(context, 18),
                SectionHeader.dpToPx(context, 18)
            ).apply { marginEnd = SectionHeader.dpToPx(context, 8) })

        // With no scrollbar and no overscroll effect, the strip scrolls without visible chrome.
        val facetsScrollView = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
        }

        facetsLayout.orientation = HORIZONTAL
        facetsLayout.gravity = Gravity.CENTER_VERTICAL

        edit.hint = "Search apps, records, phone…"
        TextStyler.applyStyle(edit, TextStyle2.Body, theme.textPrimary)
        edit.setHintTextColor(theme.textSecondary)
        edit.background = null
        edit.setSingleLine(true)
        edit.setPadding(0, 0, 0, 0)
        edit.minWidth = SectionHeader.dpToPx(context, 90)
        // The keyboard shows a search key and does not switch to the fullscreen extracted editor
        // in landscape.
        edit.imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        edit.contentDescription = "Search apps, records, phone…"
        edit.addTextChangedListener(MultiTextWatcher(12, this))

        facetsScrollView.addView(facetsLayout)
        addView(facetsScrollView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        val chevronView = IconPicker.iconFor(context, IconKind.ChevDown, theme.textSecondary, 18)
        chevronView.setPadding(
            SectionHeader.dpToPx(context, 15),
            SectionHeader.dpToPx(context, 15),
            SectionHeader.dpToPx(context, 15),
            SectionHeader.dpToPx(context, 15)
        )
        chevronView.setOnClickListener(ClickHandler(19, this))
        chevronView.contentDescription = "Filters, group by, favorites"
        addView(chevronView, LayoutParams(
            SectionHeader.dpToPx(context, 40),
            SectionHeader.dpToPx(context, 40)
        ))

        // The early return in setFacets needs children in the strip. The strip is empty now, so
        // this call still runs and places the field.
        facets = emptyList()
        setFacets(emptyList())
    }

    fun setFacets(newFacets: List<String>) {
        // Lists compare by content, so calling with ["Apps"] twice returns at once the second
        // time, because the field keeps the strip non-empty. An equal list on an empty strip still
        // rebuilds.
        if (newFacets == this.facets && facetsLayout.childCount > 0) return

        this.facets = newFacets
        facetsLayout.removeAllViews()

        // Each close listener captures the chip's position i in this list, so that index matches
        // the chips only until the next rebuild.
        for (i in newFacets.indices) {
            val label = newFacets[i]
            val chipLayout = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ThemedViews.createDefaultRoundedDrawable(context, theme.chipFill, 4, 0, 24)
                setPaddingRelative(
                    SectionHeader.dpToPx(context, 6),
                    SectionHeader.dpToPx(context, 3),
                    SectionHeader.dpToPx(context, 2),
                    SectionHeader.dpToPx(context, 3)
                )
            }

            chipLayout.addView(
                IconPicker.iconFor(chipLayout.context, IconKind.Funnel, theme.iconTint, 12),
                LayoutParams(
                    SectionHeader.dpToPx(chipLayout.context, 12),
                    SectionHeader.dpToPx(chipLayout.context, 12)
                ).apply { marginEnd = SectionHeader.dpToPx(chipLayout.context, 4) }
            )

            chipLayout.addView(
                TextStyler.createStyledText(chipLayout.context, label, TextStyle2.Footnote, theme.textPrimary).apply {
                    maxLines = 1
                }
            )

            val closeIcon = IconPicker.iconFor(chipLayout.context, IconKind.Close, theme.textSecondary, 12)
            val closePad = SectionHeader.dpToPx(chipLayout.context, 18)
            closeIcon.setPadding(closePad, closePad, closePad, closePad)
            closeIcon.setOnClickListener(ActionClickListener2(this, i, 0))
            closeIcon.contentDescription = "Remove $label"

            val closeSize = SectionHeader.dpToPx(chipLayout.context, 28)
            chipLayout.addView(closeIcon, LayoutParams(closeSize, closeSize))

            facetsLayout.addView(
                chipLayout,
                LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = SectionHeader.dpToPx(context, 4) }
            )
        }

        (edit.parent as? ViewGroup)?.removeView(edit)
        // A view can have only one parent, so the field is detached first. It is then appended at
        // a fixed 140 by 48 dp after the chips.
        val editWidth = SectionHeader.dpToPx(context, 140)
        val editHeight = SectionHeader.dpToPx(context, 48)
        facetsLayout.addView(edit, LayoutParams(editWidth, editHeight))
    }
}
