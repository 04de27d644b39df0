package app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.address.Extraction
import app.dispatch.GroupItemBinder
import app.domain2.ChildrenNode
import app.domain2.DomainNode
import app.domain2.FormNode
import app.domain2.FormParser
import app.domain2.FormSpec
import app.domain2.GroupNode
import app.domain2.LabelNode
import app.domain2.NotebookNode
import app.domain2.RecordData
import app.domain2.RecordSync
import app.domain2.SeparatorNode
import app.domain2.parseFieldErrors
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DesignSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Odoo's generated form for a new record of [host]'s type: the groups, notebooks and fields of
 * [spec]'s form view rendered with the kit's views over the record [formState]. Edits are written
 * into the record at once; fields with an onchange send one onchange 280 ms after the last edit
 * ([saveTask]). Optional empty fields stay hidden until [showAllFields] (pinned ones always show).
 */
class FormBuilder(val host: FormWidget, val spec: FormSpec) {
    val ctx = host.ctx
    val formState: RecordSync = spec.record
    /** The record's values, as the relational fields' searches resolve their domains on them. */
    val fieldValues: RecordData get() = formState.store
    /** The running search of each relational field, by field name (the next query cancels it). */
    val cache = HashMap<String, Job>()
    val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /** Every rendered field row, in view order. */
    val rows = ArrayList<FormRow>()
    val fieldRegistry = FieldRegistry()
    /** Fields written since the last onchange was sent. */
    val pending = HashSet<String>()
    /** The onchange in flight. */
    var job: Job? = null
    /** Redraws the values (posted when an onchange answer lands). */
    val refreshTask = Runnable { refreshValues() }
    /** Sends the queued onchange. */
    val saveTask = Runnable { sendOnchange() }
    var showAll = false
    /** Set while values are written into the inputs, so their listeners do not count it as an edit. */
    var binding = false
    private val moreLink = ThemedViews.createTappableText(ctx, "Show all fields") { showAllFields() }

    /** The rendered rows by field name, as parseFieldErrors maps an error to them. */
    inner class FieldRegistry {
        val views: Map<String, List<FormRow>> get() = rows.groupBy { it.node.name }
    }

    /** Rows shown now. */
    val shownFields: List<FormRow> get() = rows.filter { it.view.visibility == View.VISIBLE }

    fun build() {
        root.removeAllViews()
        rows.clear()
        for (node in spec.form.headerFields) render(node, root)
        addItems(spec.form.groups, root) { render(it, root) }
        root.addView(moreLink)
        refreshValues()
        // The event that came while loading is applied once.
        host.pendingEvent?.let { applyRecord(it) }
        host.pendingEvent = null
    }

    fun addItems(items: List<FormNode>, layout: LinearLayout, binder: (FormNode) -> Unit) {
        for (item in items) binder(item)
    }

    fun render(node: FormNode, layout: LinearLayout) {
        when (node) {
            is DomainNode -> if (!node.consumed) addRow(node, layout)
            is GroupNode -> {
                val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                layout.addView(box)
                // As LoginTask 0 renders a group: a titled outer group gets a heading, an inner
                // group's title goes to the item binder.
                val nested = layout !== root
                val title = node.title.takeIf { it.isNotBlank() }
                if (title != null && !nested) box.addView(createHeading(this, title))
                addItems(node.items, box, GroupItemBinder(this, box, if (nested) title else null))
            }
            is NotebookNode -> for (page in node.pages) {
                layout.addView(createHeading(this, page.text))
                addItems(page.children, layout) { render(it, layout) }
            }
            is ChildrenNode -> {
                if (node.children.isEmpty()) layout.addView(createCaption(this, node.prefix))
                else addItems(node.children, layout) { render(it, layout) }
            }
            is LabelNode -> if (node.forField == null && node.text.isNotBlank()) layout.addView(createCaption(this, node.text))
            is SeparatorNode -> if (node.text.isNotBlank()) layout.addView(createHeading(this, node.text))
        }
    }

    private fun addRow(node: DomainNode, layout: LinearLayout) {
        val def = fieldValues.fieldDefs[node.name] ?: return
        if (def.type in FormParser.skippedFieldTypes || def.type == "properties") return
        val input = FieldInput(this, node, def)
        val view = ThemedViews.createLabeledField(ctx, node.label ?: def.label, input.view)
        val error = TextStyles.createText(ctx, "", TextStyle2.Caption, DesignSettings.colorsFor(ctx).danger)
        error.visibility = View.GONE
        view.addView(error)
        ViewFactory.setMargins(view, ctx, 0, 8)
        val row = FormRow(node, input, view, view.getChildAt(0) as TextView, error)
        input.row = row
        rows.add(row)
        layout.addView(view)
    }

    /** The label a row shows. */
    fun labelOf(row: FormRow): String = row.node.label?.takeIf { it.isNotBlank() } ?: formState.labelFor(row.node.name)

    fun labelFor(row: FormRow): String = labelOf(row)

    /** The user changed [row]'s input: the value goes into the record and into the field's other rows. */
    fun onFieldChanged(row: FormRow) {
        if (binding) return
        val key = row.node.name
        fieldValues.setValue(row.editor.value(), key)
        val changed = formState.markWritten(key)
        binding = true
        for (other in rows) if (other !== row && other.node.name == key) other.editor.setValue(fieldValues.getValue(key))
        binding = false
        applyVisibility()
        if (changed) {
            pending.add(key)
            // Rapid edits collapse into one onchange 280 ms after the last one.
            host.mainHandler.removeCallbacks(saveTask)
            host.mainHandler.postDelayed(saveTask, 280L)
        }
    }

    private fun sendOnchange() {
        val api = host.lastEvent ?: return
        val request = formState.flushPending() ?: return
        pending.clear()
        job = host.scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { api.onchange(formState.modelName, request.second, request.first, formState.extra) }
            }
            if (host.destroyed) return@launch
            result.onSuccess {
                formState.applyResult(request, it)
                it.warning?.let { w -> host.showMessage(DesignSettings.getThemeColors().warning, w.message, null, true) }
                host.mainHandler.post(refreshTask)
            }.onFailure { formState.dirty = false }
            // Edits made meanwhile go in the next onchange.
            if (formState.toFetch.isNotEmpty()) host.mainHandler.post(saveTask)
        }
    }

    /** Fills the form from a capture: the type's fields read from [e], over values the app filled before (never over the user's). */
    fun applyRecord(e: Extraction) {
        val values = LinkedHashMap<String, Any?>()
        for (field in host.type.fields) field.ex?.invoke(e)?.let { values[field.id] = it }
        val changed = formState.collectChanged(values, { "extracted" }, true)
        if (changed.isEmpty()) return
        formState.markForFetch(changed)
        refreshValues()
        host.mainHandler.post(saveTask)
    }

    /** Shows the record's values in every row again and re-applies visibility. */
    fun refreshValues() {
        binding = true
        for (row in rows) row.editor.refresh()
        binding = false
        applyVisibility()
    }

    /** Visibility, required mark and read-only state of each row under the current values. */
    fun applyVisibility() {
        val values = fieldValues.buildContext()
        val pinned = host.options.pinned
        var hidden = false
        for (row in rows) {
            val node = row.node
            val name = node.name
            val required = fieldValues.checkDomain(node, values)
            val enabled = RecordData.isEnabled(node, values)
            val shown = enabled && (showAll || required || name in pinned || name in formState.touched || !fieldValues.isEmptyValue(name))
            if (enabled && !shown) hidden = true
            row.view.visibility = if (shown) View.VISIBLE else View.GONE
            row.label.text = labelOf(row) + if (required) " *" else ""
            row.editor.setEnabled(!fieldValues.checkVisibility(node, values))
        }
        moreLink.visibility = if (hidden) View.VISIBLE else View.GONE
    }

    /** Shows [chip]'s row at the top of the form, once (Callback2 kind 25: the first suggestion). */
    fun showChip(chip: ChipRow) {
        if (chip.container.parent == null) root.addView(chip.container, 0)
    }

    fun showAllFields() {
        showAll = true
        applyVisibility()
    }

    /** Shows each row's error from [errors] (by field name), clears the others; the first row with an error, for scrolling. */
    fun showErrors(errors: Map<String, String>): LinearLayout? {
        var first: LinearLayout? = null
        for (row in rows) {
            val message = errors[row.node.name]
            row.showError(message)
            if (message != null && first == null && row.view.visibility == View.VISIBLE) first = row.view
        }
        return first
    }

    /** Points the reason the simple form was shown before at the fields it names. */
    fun applyFix(reason: String) {
        val errors = parseFieldErrors(reason, fieldRegistry.views, FieldValueLookup(this, 0))
        if (errors.keys.any { name -> shownFields.none { it.node.name == name } }) showAllFields()
        showErrors(errors)
    }

    companion object {
        @JvmStatic
        fun createHeading(builder: FormBuilder, title: String): TextView =
            TextStyles.createText(builder.ctx, title, TextStyle2.Headline, DesignSettings.colorsFor(builder.ctx).onSurface).also {
                ViewFactory.setMargins(it, builder.ctx, 12, 4)
            }

        @JvmStatic
        fun createCaption(builder: FormBuilder, text: String): TextView =
            TextStyles.createText(builder.ctx, text, TextStyle2.CaptionStrong, DesignSettings.colorsFor(builder.ctx).onSurfaceMuted)
    }
}
