/*
 * Builds a form field for choosing a record of a chosen model type, with the records returned by
 * the host's getChoices listed above it as tappable shortcuts. The panel stacks four views in one
 * vertical column: the match list, a button showing the current type, a list of types that starts
 * hidden, and an embedded SearchFieldView that does the record search. The type string is shared
 * state: it seeds the search field's model, labels the button through typeLabel, and is paired
 * with the selected record in getValue. refreshMatches rebuilds the match list only when the
 * choices differ from those last drawn, tracked in lastQuery.
 */
package app.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import app.actions.ClickHandler as MatchClickHandler
import app.calls.ActionClickListener
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.calls.TaskRunner
import app.capture.model.FieldSpec
import app.capture.model.FieldType
import app.capture.model.IdNameRecord
import app.capture.model.OdooModels
import app.capture.model.TargetRef
import app.view.AttachListener
import app.media.UiHelpers
import app.ui3.ButtonAccessibilityDelegate
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import com.synoria.capture.assist.TextHelpers

/**
 * ctx and spec go to FormField, while env is kept as lookup and is also handed to the embedded
 * search field.
 */
internal class PhoneLookupPanel(
    ctx: Context,
    spec: FieldSpec,
    env: ActivityHost2
) : FormField(ctx, spec) {
    val lookup: ActivityHost2
    val matchList: LinearLayout
    val mainHandler: Handler
    val recordForm: SearchFieldView
    val typeButton: TextView
    val typeList: LinearLayout
    /**
     * Holds the signature of the last drawn choice list, not text the user typed; it starts empty,
     * so an empty first list draws nothing.
     */
    var lastQuery: String
    /**
     * Model key of the current record type; typeLabel can show a readable name only when this key
     * is in the model label table.
     */
    var type: String

    init {
        lookup = env
        val labels = OdooModels.modelLabels
        // first() throws NoSuchElementException on an empty label table, so the table must hold at
        // least one entry; its first entry becomes the default type.
        type = labels.first().first
        val recordSpec = FieldSpec("_rec", "Record", FieldType.M2O)
        val field = SearchFieldView(ctx, recordSpec, env, false, type)
        // 8 is View.GONE, so the search field's first child view is hidden and takes up no space.
        field.root.getChildAt(0).visibility = 8
        recordForm = field
        matchList = AssistUtils.linearLayout(ctx, 1)
        typeButton = TextStyles.create(ctx, "", TextStyle2.Body, theme.text)
        val layout = LinearLayout(ctx)
        layout.orientation = 1
        // The type list starts GONE, so at first only the type button is visible.
        layout.visibility = 8
        typeList = layout
        lastQuery = ""
        mainHandler = Handler(Looper.getMainLooper())
        recordForm.onChange = TaskRunner(27, this)::invoke
        val layout1 = LinearLayout(ctx)
        layout1.orientation = 1
        layout1.addView(matchList)
        val buttonColor = theme.card
        val six = 6
        typeButton.background = ThemedViews.roundedBackground(ctx, buttonColor, six, theme.stroke, 16)
        val twelve = 12
        val start = ViewFactory.dpToPx(ctx, twelve)
        val ten = 10
        typeButton.setPaddingRelative(
            start, ViewFactory.dpToPx(ctx, ten),
            ViewFactory.dpToPx(ctx, twelve), ViewFactory.dpToPx(ctx, ten)
        )
        val fortyEight = 48
        typeButton.minimumHeight = ViewFactory.dpToPx(ctx, fortyEight)
        typeButton.gravity = 16
        typeButton.isClickable = true
        typeButton.isFocusable = true
        typeButton.contentDescription = "Record type. Tap to choose Lead, Ticket, Task, Contact and more."
        typeButton.isFocusable = true
        typeButton.accessibilityDelegate = ButtonAccessibilityDelegate()
        typeButton.setOnClickListener(ClickHandler(8, this))
        // Adds one tappable row per label entry, in table order, and each row passes its own model
        // key to its click listener.
        for (entry in labels) {
            val model = entry.first
            val label = entry.second
            val style = TextStyle2.Body
            val palette = theme
            val view = TextStyles.create(ctx, label, style, palette.text)
            view.setPaddingRelative(
                ViewFactory.dpToPx(ctx, 16), ViewFactory.dpToPx(ctx, ten),
                ViewFactory.dpToPx(ctx, twelve), ViewFactory.dpToPx(ctx, ten)
            )
            view.minimumHeight = ViewFactory.dpToPx(ctx, fortyEight)
            view.gravity = 16
            view.isClickable = true
            view.isFocusable = true
            view.contentDescription = "Search $label records"
            view.setOnClickListener(ActionClickListener(this, 16, model))
            typeList.addView(view)
        }
        val palette = theme
        typeList.background = ThemedViews.roundedBackground(ctx, palette.surface, six, palette.stroke, 16)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each child spans the
        // column.
        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = ViewFactory.dpToPx(ctx, six)
        layout1.addView(typeButton, params)
        val params1 = LinearLayout.LayoutParams(-1, -2)
        params1.topMargin = ViewFactory.dpToPx(ctx, 2)
        layout1.addView(typeList, params1)
        // The search field's padding and minimum height are zeroed so that the spacing comes only
        // from this panel's margins.
        recordForm.root.setPaddingRelative(0, 0, 0, 0)
        recordForm.root.minimumHeight = 0
        val formRoot = recordForm.root
        val params2 = LinearLayout.LayoutParams(-1, -2)
        params2.topMargin = ViewFactory.dpToPx(ctx, six)
        layout1.addView(formRoot, params2)
        // Once the body is set, the button text is filled and the choices are read a first time,
        // before the view is attached.
        setBody(layout1, false)
        updateTypeButton()
        refreshMatches()
        root.addOnAttachStateChangeListener(AttachListener(2, this))
    }

    /**
     * Only an IdNameRecord selection gives a value; anything else in the search field gives null,
     * so the field reads as unset.
     */
    override fun getValue(): Any? {
        val value = recordForm.getValue()
        val record: IdNameRecord? = value as? IdNameRecord
        return if (record != null) TargetRef(type, record) else null
    }

    override fun applyValue(o: Any?) {
        // Input that is not a TargetRef, including null, returns at once and leaves the type and
        // the selection unchanged.
        val target = o as? TargetRef ?: return
        val model = target.model
        type = model
        val form = recordForm
        // The search field is switched to the new model, and its old matches, query and match
        // views are cleared before select runs, so results from the previous model don't stay next
        // to the new record.
        form.model = model
        form.matches.clear()
        form.resetQuery()
        form.matchesView.removeAllViews()
        form.select(target.record, true)
        updateTypeButton()
    }

    fun refreshMatches() {
        val twelve = 12
        val six = 6
        // Any exception from getChoices is caught and treated as having no matches.
        val list = runCatching { lookup.getChoices() }.getOrDefault(emptyList())
        val signature = list.joinToString("|") { MappingFunction(21)(it) as CharSequence }
        // Each choice is mapped to a string and the strings are joined with "|"; when the result
        // equals the last signature, the drawn list is left as it is, so repeated calls with the
        // same choices don't rebuild views.
        if (signature == lastQuery) {
            return
        }
        lastQuery = signature
        val container = matchList
        container.removeAllViews()
        // After the clear, an empty list leaves the container blank, with no caption.
        if (list.isEmpty()) {
            return
        }
        val caption = TextStyle2.Caption
        val palette = theme
        val captionColor = palette.textMuted
        val ctx = context
        container.addView(TextStyles.create(ctx, "Found in Odoo for this number", caption, captionColor))
        // Matches are grouped by their model, keeping the order they came in.
        val map = LinkedHashMap<String, MutableList<RecordRef>>()
        for (match in list) {
            val model = match.model
            var group = map[model]
            if (group == null) {
                group = ArrayList()
                map[model] = group
            }
            group.add(match)
        }
        for (entry in map.entries) {
            val key = entry.key
            val value = entry.value
            val label = typeLabel(key)
            // count is the full group size even though at most six rows are drawn below, so eight
            // matches of one model show "(8)" over six rows.
            val count = value.size
            val heading = "$label ($count)"
            val style = TextStyle2.SubheadStrong
            val textView = TextStyles.create(ctx, heading, style, palette.textStrong)
            val top = UiHelpers.toPx(ctx, 1, six.toFloat()).toInt()
            val bottom = UiHelpers.toPx(ctx, 1, Integer.valueOf(2).toFloat()).toInt()
            textView.setPaddingRelative(0, top, 0, bottom)
            container.addView(textView)
            for (match in value.take(6)) {
                val layout = AssistUtils.linearLayout(ctx, 1)
                layout.minimumHeight = ViewFactory.dpToPx(ctx, 48)
                val one = ViewFactory.dpToPx(ctx, twelve)
                val dpToPx = ViewFactory.dpToPx(ctx, six)
                val two = ViewFactory.dpToPx(ctx, twelve)
                val second = ViewFactory.dpToPx(ctx, six)
                layout.setPaddingRelative(one, dpToPx, two, second)
                val cardColor = palette.card
                layout.background = ThemedViews.pressable(
                    cardColor, ThemedViews.pressedColor(palette),
                    0, ctx, six
                )
                layout.isClickable = true
                layout.isFocusable = true
                val record = match.record
                val detail = match.detail
                val title = "#" + record.id + "  " + record.name
                val textColor = palette.text
                val tv = TextStyles.create(ctx, title, TextStyle2.Body, textColor)
                val row = layout
                row.addView(tv)
                // The detail line is added only when it has non-whitespace text.
                if (!detail.isBlank()) {
                    val footnote = TextStyles.create(ctx, detail, TextStyle2.Footnote, palette.textMuted)
                    row.addView(footnote)
                }
                val typeLabel = typeLabel(key)
                val recordName = match.record.name
                val description = TextHelpers.concat4(typeLabel, " ", recordName, ". Tap to choose it.")
                // The description is set only when concat4 returns non-null; otherwise the row has
                // no content description.
                if (description != null) {
                    row.contentDescription = description
                }
                row.isFocusable = true
                row.accessibilityDelegate = ButtonAccessibilityDelegate()
                row.setOnClickListener(MatchClickHandler(this, match, row, 3))
                val params = LinearLayout.LayoutParams(-1, -2)
                params.topMargin = ViewFactory.dpToPx(ctx, 3)
                container.addView(row, params)
            }
        }
    }

    fun updateTypeButton() {
        // typeLabel falls back to the raw model key, so a type missing from the table still shows
        // on the button.
        val text = typeLabel(type) + "  \u25be"
        typeButton.text = text
    }

    companion object {
        @JvmStatic
        fun typeLabel(model: String): String {
            var result: String? = null
            for (row in OdooModels.modelLabels) {
                if (row.first == model) {
                    result = row.second
                    break
                }
            }
            return result ?: model
        }
    }

    /** The model chooser ([typeList]), as the pick handler names it. */
    val typePicker: LinearLayout get() = typeList
}
