/*
 * A form field that picks IdNameRecord entries by search, in single or multiple selection.
 * selectedItems holds the picks and refreshChips redraws them as removable chips. getValue,
 * applyValue and matchesValue translate between that list and the form value. scheduleSearch
 * debounces queries by 250 ms and numbers them with searchSeq. The two createTag overloads make a
 * new record through onSelect, cast to a suspend function of a label.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import app.calls.ActionClickListener
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.calls.MultiTextWatcher
import app.calls.TaskRunner
import app.capture.model.IdNameRecord
import app.domain2.FieldDef
import app.ui3.Density
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.IconViewFactory
import lambdas.SuspendFunction2
import com.synoria.capture.R
import app.media.UiHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TagSearchView(
    ctx: Context, name: String, def: FieldDef,
    val multiSelect: Boolean, val onSearch: Function2<*, *, *>,
    val onSelect: SuspendFunction2<*, *>?
) : BaseField(ctx, name, def) {
    var query = ""
    var suggestionsVisible = false
    /** True while a tag named after the query is being created in Odoo. */
    var creating = false
    /**
     * Chips for the selected records are drawn here and rebuilt from scratch on each refreshChips.
     */
    private val chipContainer = AssistUtils.createLinearLayout(ctx, 1)
    val searchInput = ThemedViews.createEditTextWithDefaults(ctx, "Search\u2026", 0, 0, 12)
    val inputRow = AssistUtils.createLinearLayout(ctx, 1)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This holds the last posted search task, so a newer query can cancel it before it runs.
     */
    private var pendingSearch: AsyncAction? = null
    var enabled = true
    val selectedItems = mutableListOf<IdNameRecord>()
    /**
     * Each scheduled search takes the next value, so the numbers rise and are unique within this
     * view.
     */
    var searchSeq = 0

    init {
        val layout = LinearLayout(ctx).apply { orientation = 1 }
        layout.addView(chipContainer)
        layout.addView(searchInput)
        layout.addView(inputRow)

        searchInput.addTextChangedListener(MultiTextWatcher(7, TaskRunner(28, this@TagSearchView)))
        searchInput.onFocusChangeListener = FocusClearListener(0, this@TagSearchView)
        linkLabel(searchInput)
        searchInput.setOnClickListener(ClickHandler(9, this@TagSearchView))

        // Single selection gets a density-sized input and buildRow; multiple selection goes
        // through addContent. The density comes from the cached value, or else from the "density"
        // preference. A missing or unknown key means COMPACT, and the result is cached for the
        // next use.
        if (!multiSelect) {
            // Row height follows the saved density preference, compact by default.
            val density = DesignSettings.density ?: run {
                val key = DesignSettings.prefs?.getString("density", "compact") ?: "compact"
                (Density.values().firstOrNull { it.key == key } ?: Density.COMPACT).also { DesignSettings.density = it }
            }
            searchInput.minHeight = UiHelpers.dpToPx(ctx, 1, density.rowHeightDp().toFloat()).toInt()
            buildRow(layout)
        } else {
            addContent(layout)
        }
        // Sets the initial input visibility and hint even with nothing selected.
        refreshChips()
    }

    override fun onDisabledChanged(enabled: Boolean) { this.enabled = enabled; searchInput.isEnabled = enabled }

    /**
     * Multi mode returns a new list copy, so callers cannot change selectedItems through it;
     * single mode returns the first record or null.
     */
    override fun getValue(): Any? = if (multiSelect) selectedItems.toList() else selectedItems.firstOrNull()

    /**
     * The comparison is by position, id and name only. For example, [A, B] against a selection of
     * [B, A] gives false. A null or non-record value counts as an empty list, so it matches an
     * empty selection.
     */
    override fun matchesValue(value: Any?): Boolean {
        val items = when (value) {
            is IdNameRecord -> listOf(value)
            is List<*> -> value.filterIsInstance<IdNameRecord>()
            else -> emptyList()
        }
        return items.size == selectedItems.size && items.indices.all { items[it].recordId == selectedItems[it].recordId && items[it].recordName == selectedItems[it].recordName }
    }

    override fun applyValue(value: Any?) {
        // Any value that is neither a record nor a list leaves the selection empty.
        selectedItems.clear()
        when (value) {
            is IdNameRecord -> selectedItems.add(value)
            is List<*> -> value.filterIsInstance<IdNameRecord>().forEach { selectedItems.add(it) }
        }
        refreshChips()
    }

    fun addItem(item: IdNameRecord) {
        // In single mode a new pick replaces the old one; in multi mode it is appended.
        if (!multiSelect) selectedItems.clear()
        selectedItems.add(item)
        inputRow.removeAllViews()
        inputRow.background = null
        updating = true; searchInput.setText(""); updating = false
        searchInput.clearFocus()
        refreshChips()
        clearError()
    }

    fun refreshChips() {
        chipContainer.removeAllViews()
        // The loop runs over a snapshot, so later changes to selectedItems do not affect this
        // pass.
        for (item in selectedItems.toList()) {
            val chip = LinearLayout(context).apply {
                // 0 is horizontal orientation and 16 is Gravity.CENTER_VERTICAL.
                orientation = 0; gravity = 16
                background = ThemedViews.createDefaultRoundedDrawable(context, theme.accentContainer, 6, 0, 24)
                setPaddingRelative(ViewFactory.dpToPx(context, 14), 0, ViewFactory.dpToPx(context, 2), 0)
                val density = DesignSettings.density ?: run {
                    val key = DesignSettings.prefs?.getString("density", "compact") ?: "compact"
                    (Density.values().firstOrNull { it.key == key } ?: Density.COMPACT).also { DesignSettings.density = it }
                }
                minimumHeight = ViewFactory.dpToPx(context, density.rowHeightDp())
            }
            val label = TextStyles.createStyledText(context, item.recordName, TextStyle2.SubheadStrong, theme.onAccentContainer)
            chip.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
            // A 16 dp icon with 16 dp padding on each side fills the 48 dp square it is given (16
            // + 16 + 16).
            val removeBtn = IconViewFactory.createIcon(context, R.drawable.ic_close, theme.onAccentContainer, 16).apply {
                scaleType = ImageView.ScaleType.CENTER
                setPadding(ViewFactory.dpToPx(context, 16), ViewFactory.dpToPx(context, 16), ViewFactory.dpToPx(context, 16), ViewFactory.dpToPx(context, 16))
                importantForAccessibility = 1; contentDescription = "Remove ${item.recordName}"; isClickable = true; isFocusable = true
                setOnClickListener(ActionClickListener(this@TagSearchView, 17, item))
            }
            chip.addView(removeBtn, LinearLayout.LayoutParams(ViewFactory.dpToPx(context, 48), ViewFactory.dpToPx(context, 48)))
            ViewFactory.setMargins(chip, context, 4, 2, null, null, 24)
            chip.contentDescription = item.recordName; chip.isFocusable = true
            chipContainer.addView(chip)
        }
        // 8 is View.GONE and 0 is View.VISIBLE: single mode hides the input once a record is
        // chosen.
        searchInput.visibility = if (!multiSelect && selectedItems.isNotEmpty()) 8 else 0
        searchInput.hint = if (multiSelect && selectedItems.isNotEmpty()) "Add more\u2026" else "Search\u2026"
    }

    fun scheduleSearch(query: String) {
        if (!enabled) return
        // Removing the earlier task means only the last query typed within 250 ms runs. For
        // example, "a", "ab" and "abc" typed quickly post three tasks, but only the "abc" task
        // fires.
        pendingSearch?.let { handler.removeCallbacks(it) }
        val seq = ++searchSeq
        val task = AsyncAction(this@TagSearchView, query, seq, 1)
        handler.postDelayed(task, 250)
        pendingSearch = task
    }

    /** Creates a tag named [label] through onSelect, then picks it; creating is true meanwhile. */
    fun createTag(label: String) {
        @Suppress("UNCHECKED_CAST")
        val create = onSelect as? SuspendFunction2<String, IdNameRecord?> ?: return
        creating = true
        // The Main dispatcher keeps the result handling and view updates on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val result = runCatching { create(label) }
            val made = result.getOrNull()
            creating = false
            // A null result with no exception shows the fixed message, and a thrown error shows
            // its message.
            if (made != null) addItem(made)
            else setError(result.exceptionOrNull()?.message ?: "Odoo did not create it.")
        }
    }

    /** [createTag] for the "Create" row: [done] gets the created record (or null) and the error text (or null). */
    fun createTag(label: String, done: (Any?, Any?) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val create = onSelect as? SuspendFunction2<String, IdNameRecord?> ?: return done(null, null)
        CoroutineScope(Dispatchers.Main).launch {
            val made = runCatching { create(label) }
            // An exception without a message also gives done a null error text.
            done(made.getOrNull(), made.exceptionOrNull()?.message)
        }
    }
}
