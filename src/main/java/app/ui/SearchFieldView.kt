package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import app.calls.ActionClickListener
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.calls.MultiTextWatcher
import app.capture.model.FieldSpec
import app.capture.model.IdNameRecord
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.IconViewFactory
import app.util.ViewFactory.dpToPx
import app.util.ViewFactory.setMargins
import com.synoria.capture.R

/**
 * Relational picker: the chosen records as removable chips, a search box,
 * and a list for results. With [multiple] more than one record can be chosen.
 * Searches run only when [model] is set.
 */
internal class SearchFieldView(
    context: Context,
    spec: FieldSpec,
    private val env: ActivityHost2,
    val multiple: Boolean,
    var model: String?,
) : FormField(context, spec) {

    val items = ArrayList<IdNameRecord>()
    private val chipRow: LinearLayout = AssistUtils.newVerticalLayout(context, 1)
    val input: EditText = ThemedViews.createEditTextWithDefaults(context, "Search\u2026", 0, 0, 12)
    val resultList: LinearLayout = AssistUtils.newVerticalLayout(context, 1)
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var pending: BackgroundTask? = null
    var searchSeq = 0

    init {
        input.addTextChangedListener(MultiTextWatcher(10, this))
        input.setOnFocusChangeListener(FocusClearListener(1, this))
        input.setOnClickListener(ClickHandler(10, this))
        bindEditText(input)
        arrange(
            LinearLayout(context).apply {
                orientation = 1
                addView(chipRow)
                addView(input)
                addView(resultList)
            },
            false,
        )
        renderChips()
    }

    /**
     * In single mode only the first item is reported, even if a list put several in.
     */
    override fun getValue(): Any? =
        if (multiple) items.toList() else items.firstOrNull()

    /**
     * Null and unknown types leave the field empty. List entries that are not IdNameRecord are
     * dropped.
     */
    override fun applyValue(value: Any?) {
        items.clear()
        when (value) {
            is IdNameRecord -> items.add(value)
            is List<*> -> items.addAll(value.mapNotNull { it as? IdNameRecord })
        }
        renderChips()
    }

    internal fun renderChips() {
        val row = chipRow
        row.removeAllViews()
        // Iterates over a copy, so changes to items during the loop cannot disturb it.
        for (record in items.toList()) {
            val ctx = context
            val chip = AssistUtils.newGravityLayout(ctx, 0, 16)
            val chipFill = theme.chipFill
            val chipText = theme.onSurfaceVariant
            chip.background = ThemedViews.createDefaultRoundedDrawable(ctx, chipFill, 6, 0, 24)
            chip.setPaddingRelative(dpToPx(ctx, 14), 0, dpToPx(ctx, 2), 0)
            // 48 dp is the Android minimum touch target height.
            chip.minimumHeight = dpToPx(ctx, 48)
            chip.addView(TextStyles.createStyledText(ctx, record.recordName, TextStyle2.SubheadStrong, chipText), LinearLayout.LayoutParams(0, -2, 1.0f))
            val view = IconViewFactory.createIcon(ctx, R.drawable.ic_close, chipText, 16)
            view.scaleType = ImageView.ScaleType.CENTER
            // 16 dp padding on each side of a 16 dp icon fills the 48 dp box: 16 + 16 + 16.
            view.setPadding(dpToPx(ctx, 16), dpToPx(ctx, 16), dpToPx(ctx, 16), dpToPx(ctx, 16))
            view.setImportantForAccessibility(1)
            view.contentDescription = "Remove " + record.recordName
            view.setClickable(true)
            view.setFocusable(true)
            view.setOnClickListener(ActionClickListener(this, 18, record))
            chip.addView(view, LinearLayout.LayoutParams(dpToPx(ctx, 48), dpToPx(ctx, 48)))
            val margin = 4
            setMargins(chip, context, margin, 2, null, null, 24)
            row.addView(chip)
        }
        val isMultiple = multiple
        // A single-choice field hides the search box once something is chosen.
        val inputVisibility = if (!isMultiple && !items.isEmpty()) 8 else 0
        val field = input
        // 8 is View.GONE and 0 is View.VISIBLE, so a hidden box takes no space.
        field.visibility = inputVisibility
        field.hint = if (isMultiple && !items.isEmpty()) "Add more\u2026" else "Search\u2026"
    }

    /** The picked records and the results list, under the phone lookup's names. */
    val matches: ArrayList<IdNameRecord> get() = items
    val matchesView: LinearLayout get() = resultList

    /** Empties the search box. */
    fun resetQuery() {
        input.setText("")
    }

    /** Picks [record] as the value; [force] sets it even over the user's own pick. */
    fun select(record: IdNameRecord?, force: Boolean) = setValue(record, force)

    fun scheduleSearch(query: String) {
        // Without a model nothing is searched and a pending search is left as it is.
        val modelName = model ?: return
        // Debounce: each keystroke cancels the search still waiting and posts a new one 250 ms
        // out. Typing "abc" quickly posts three tasks, but only the last runs, 250 ms after the
        // final key.
        pending?.let { handler.removeCallbacks(it) }
        // Every scheduled search gets the next number, so searchSeq always holds the newest
        // request's number, which the task carries with it.
        val seq = ++searchSeq
        val task = BackgroundTask(this, modelName, query, seq)
        handler.postDelayed(task, 250L)
        pending = task
    }

    /** While set, edits of the box schedule no search (a pick clearing the box). */
    @JvmField var suppressWatcher = false

    /** ClickHandler's name for [suppressWatcher]. */
    var suppressChanges: Boolean
        get() = suppressWatcher
        set(value) { suppressWatcher = value }

    /** The picked records ([items]) and the shown results ([resultList]), as the pick handlers name them. */
    val selected: ArrayList<IdNameRecord> get() = items
    val results: LinearLayout get() = resultList

    /** The related model searched ([model]). */
    var type: String?
        get() = model
        set(value) { model = value }

    /** Drops the shown results and any search still waiting. */
    fun hideResults() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        resultList.removeAllViews()
    }

    /** Sets the picked record(s) ([setValue]). */
    fun setValues(values: Any?, force: Boolean) = setValue(values, force)

    /** Where the searches go ([env]) and the field's spec, as the lookup task reads them. */
    val lookup: ActivityHost2 get() = env
    val field: FieldSpec get() = spec

    /** Reports the changed pick to the form. */
    fun notifyChanged(cause: Any?) {
        hasValue = items.isNotEmpty()
        onChange?.invoke()
    }
}
