/*
 * Shows a tappable field that summarises the checked companies and opens a popup containing a
 * search box, optional bulk buttons and a scrollable checkbox list. items is replaced wholesale
 * through setItems, which refreshes the summary, and each change also goes to listener as the new
 * list. populateList rebuilds the rows for a query. It runs once with an empty query when the
 * popup opens, and chooseItem calls it again after a toggle. The text watcher and the row
 * listeners receive the same list layout, popup and search field that those calls use.
 */
package app.ui3

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import app.calls.AssistUtils
import app.calls.ViewClickDispatcher
import app.capture.actions.ActionClickListener
import app.media.UiHelpers
import app.ui.ActionDispatcher5
import app.ui.FilterTextWatcher
import app.util.DesignSettings
import app.util.ExceptionUtils
import app.util.IconPicker
import app.util.SectionHeader
import overlay.SelectAllClickListener

class CompanyFilterView(
    ctx: Context,
    items: ArrayList<CompanyItem>,
    private val multiSelect: Boolean,
    @JvmField
    val listener: Function1<Any?, Unit>
) : LinearLayout(ctx) {

    @JvmField var items: List<CompanyItem> = items
    /**
     * The colours are read once at construction and are used for the field, the popup and every
     * row built later.
     */
    private val style = DesignSettings.getThemeColorsFor(ctx)
    private val summaryText: TextView = TextStyles.createStyledText(ctx, "", TextStyle2.SubheadStrong, style.textPrimary)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = SectionHeader.dpToPx(ctx, 48)
        isClickable = true
        isFocusable = true
        background = ThemedViews.createRippleDrawable(style.surface, ThemedViews.getOverlayColor(style), style.outline, ctx, 6)
        setPaddingRelative(SectionHeader.dpToPx(ctx, 10), 0, SectionHeader.dpToPx(ctx, 6), 0)

        val icon = IconPicker.iconFor(ctx, IconKind.Building, style.accent, 16)
        addView(icon, LinearLayout.LayoutParams(SectionHeader.dpToPx(ctx, 16), SectionHeader.dpToPx(ctx, 16)).apply {
            setMarginEnd(SectionHeader.dpToPx(ctx, 6))
        })

        summaryText.maxLines = 1
        summaryText.ellipsize = TextUtils.TruncateAt.END
        addView(summaryText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val chevron = IconPicker.iconFor(ctx, IconKind.ChevDown, style.textSecondary, 16)
        addView(chevron, LinearLayout.LayoutParams(SectionHeader.dpToPx(ctx, 16), SectionHeader.dpToPx(ctx, 16)))

        isFocusable = true
        setAccessibilityDelegate(app.ui3.AccessibilityDelegate())

        updateSummary()
        setOnClickListener(ViewClickDispatcher(17, this))
    }

    /**
     * A new PopupWindow and new views are built on each call and none are kept, so the only state
     * carried between openings is items.
     */
    fun showDropdown() {
        val ctx = getContext()
        val popup = PopupWindow(ctx)
        val content = LinearLayout(ctx)
        content.orientation = VERTICAL
        content.background = ThemedViews.createDefaultRoundedDrawable(ctx, style.surface, 6, style.outline, 16)
        content.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, ctx.resources.displayMetrics)
        content.setPadding(SectionHeader.dpToPx(ctx, 6), SectionHeader.dpToPx(ctx, 6), SectionHeader.dpToPx(ctx, 6), SectionHeader.dpToPx(ctx, 6))

        val search = EditText(ctx)
        search.hint = "Search..."
        TextStyles.applyStyle(search, TextStyle2.Body, style.textPrimary)
        search.setHintTextColor(style.textSecondary)
        search.isSingleLine = true
        search.background = ThemedViews.createDefaultRoundedDrawable(ctx, style.surface, 4, style.outline, 16)
        search.setPadding(SectionHeader.dpToPx(ctx, 10), 0, SectionHeader.dpToPx(ctx, 10), 0)
        content.addView(search, ThemedViews.createLayoutParams(-1, SectionHeader.dpToPx(ctx, 48), 4))

        val listLayout = LinearLayout(ctx)
        listLayout.orientation = VERTICAL

        if (!multiSelect) {
            val actions = AssistUtils.newGravityLayout(ctx, 0, Gravity.CENTER_VERTICAL)

            val selectAll = createOptionButton(ctx, this, popup, "Select all", true)
            actions.addView(selectAll)

            val deselectAll = createOptionButton(ctx, this, popup, "Deselect all", false)
            actions.addView(deselectAll)

            content.addView(actions)
        }

        val scroll = ScrollView(ctx)
        scroll.addView(listLayout)
        val scrollParams = ThemedViews.createLayoutParams(-1, -2, 4)
        scrollParams.topMargin = SectionHeader.dpToPx(ctx, 4)
        content.addView(scroll, scrollParams)

        // An empty query matches every item, so the popup opens with the full list.
        CompanyFilterView.populateList(listLayout, this, ctx, popup, search, "")

        search.addTextChangedListener(FilterTextWatcher(listLayout, this, ctx, popup, search))

        popup.contentView = content
        // The popup is as wide as this view but at least 260 dp; a 200 dp field still gets a 260
        // dp popup.
        popup.width = Math.max(getWidth(), SectionHeader.dpToPx(ctx, 260))
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable lets the search field take keyboard input. Outside-touchable together with a
        // set background lets a touch outside the popup dismiss it.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, ctx.resources.displayMetrics)

        // Any Throwable from showing the popup is passed to ExceptionUtils.toFailure and the
        // result is discarded, so a failed show leaves no popup instead of crashing.
        try {
            popup.showAsDropDown(this, 0, SectionHeader.dpToPx(ctx, 4), Gravity.END)
        } catch (t: Throwable) {
            ExceptionUtils.toFailure(t)
        }
    }

    /**
     * A row tap. With [multiSelect] set (the callers' active-company field, which shows no bulk
     * buttons) the row becomes the one checked company and the popup closes; otherwise its box
     * toggles and the list is refilled for the search text. The listener gets the new list either way.
     */
    fun chooseItem(item: CompanyItem, popup: PopupWindow, listLayout: LinearLayout, search: EditText) {
        // In the single-choice branch every item is rebuilt, with checked true only for the
        // matching id. In the toggle branch the other items are kept as the same instances.
        val next = if (multiSelect) items.map { CompanyItem.withChecked(it, it.id == item.id) }
        else items.map { if (it.id == item.id) CompanyItem.withChecked(it, !it.checked) else it }
        setItems(next)
        listener(next)
        // A null search text becomes "", so the refilled list keeps the current filter.
        if (multiSelect) popup.dismiss() else populateList(listLayout, this, context, popup, search, search.text?.toString() ?: "")
    }

    /** The bulk buttons: every company [checked], then the listener and the popup closes. */
    fun checkAll(checked: Boolean, popup: PopupWindow) {
        val next = items.map { CompanyItem.withChecked(it, checked) }
        setItems(next)
        listener(next)
        popup.dismiss()
    }

    fun setItems(newItems: List<CompanyItem>) {
        items = newItems
        updateSummary()
    }

    /**
     * With 0 checked the label is "Companies", with 1 it is that name, and with 2 it is "A, B".
     * From 3 up, the count and " companies" go to UiHelpers.joinIntText.
     */
    fun updateSummary() {
        val selected = items.filter { it.checked }
        val names = selected.map { it.name }
        val label = when {
            names.isEmpty() -> "Companies"
            names.size == 1 -> names[0]
            names.size == 2 -> names.joinToString(", ")
            else -> UiHelpers.joinIntText(names.size, " companies")
        }
        summaryText.text = label
        // The prefix lets a screen reader tell what the field holds even when the label is a
        // single name.
        contentDescription = "Companies: $label"
    }
    companion object {
        @JvmStatic
        fun populateList(
            listLayout: LinearLayout,
            filterView: CompanyFilterView,
            ctx: Context,
            popup: PopupWindow,
            searchInput: EditText,
            query: String
        ) {
            // Rows are rebuilt from scratch on each call, so no stale rows remain after the query
            // changes.
            listLayout.removeAllViews()
            val itemList = filterView.items
            val style = filterView.style
            val filtered = itemList.filter { item ->
                query.isBlank() || item.name.contains(query, true)
            }
            for (item in filtered) {
                val row = AssistUtils.newGravityLayout(ctx, 0, Gravity.CENTER_VERTICAL)
                row.minimumHeight = SectionHeader.dpToPx(ctx, 48)
                row.isClickable = true
                val level = item.level
                val name = item.name
                val isChecked = item.checked
                // Each nesting level adds 20 dp to an 8 dp base: level 0 gets 8 dp and level 2
                // gets 48 dp.
                val indent = SectionHeader.dpToPx(ctx, level * 20 + 8)
                row.setPaddingRelative(indent, 0, SectionHeader.dpToPx(ctx, 8), 0)

                // Highlight the first checked company
                if (isChecked && itemList.first { it.checked }.id == item.id) {
                    row.background = ThemedViews.createDefaultRoundedDrawable(ctx, style.highlight, 4, 0, 24)
                }

                val optionClick = ActionDispatcher5(14, item)
                row.contentDescription = name
                row.isFocusable = true
                // Accessibility services announce the row as "android.widget.CheckBox", and its
                // description is the company name.
                row.setAccessibilityDelegate(AccessibilityActionDelegate("android.widget.CheckBox", 0, optionClick))

                val checkbox = CheckBoxView(ctx, isChecked)
                val cbParams = LinearLayout.LayoutParams(SectionHeader.dpToPx(ctx, 18), SectionHeader.dpToPx(ctx, 18))
                cbParams.setMarginEnd(SectionHeader.dpToPx(ctx, 12))
                row.addView(checkbox, cbParams)

                val nameView = TextStyles.createStyledText(ctx, name, TextStyle2.Body, style.textPrimary)
                row.addView(nameView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

                // The listener gets the view, popup, search field, item and list layout, which are
                // the arguments chooseItem takes.
                row.setOnClickListener(ActionClickListener(filterView, popup, searchInput, item, listLayout, ctx))

                listLayout.addView(row, ThemedViews.createLayoutParams(0, 0, 7))
            }
        }

        /**
         * selectAll true labels the button "Select all" and false labels it "Deselect all". The
         * flag, the view, the popup and the button go to SelectAllClickListener.
         */
        fun createOptionButton(ctx: Context, filterView: CompanyFilterView, popup: PopupWindow, text: String, selectAll: Boolean): TextView {
            val btn = TextStyles.createStyledText(ctx, text, TextStyle2.Footnote, filterView.style.link)
            btn.isClickable = true
            btn.isFocusable = true
            btn.setPadding(SectionHeader.dpToPx(ctx, 8), SectionHeader.dpToPx(ctx, 10), SectionHeader.dpToPx(ctx, 8), SectionHeader.dpToPx(ctx, 10))
            btn.setOnClickListener(SelectAllClickListener(selectAll, filterView, popup, btn))
            return btn
        }
    }
}
