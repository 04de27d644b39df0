package app.ui

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.FieldType
import app.capture.model.IdNameRecord
import app.domain2.DateFormats
import app.domain2.DomainNode
import app.domain2.FieldDef
import app.overlay.CaptureJob2
import app.rules.FieldValidator
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DesignSettings
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The input of one generated-form field, by Odoo field type: a check box (boolean), inline
 * choices (selection), a search with its results (many2one, many2many), or a text box (dates in
 * the user's date format, datetimes as yyyy-MM-dd HH:mm, numbers, text).
 */
class FieldInput(val form: FormBuilder, val node: DomainNode, val def: FieldDef) {
    private val ctx = form.ctx
    lateinit var row: FormRow
    private var text: EditText? = null
    private var check: CheckBox? = null
    private var choices: LinearLayout? = null
    private var shown: TextView? = null
    /** The chosen value of a selection or relational field. */
    private var current: Any? = null
    val view: View = build()

    private fun build(): View = when (def.type) {
        "boolean" -> CheckBox(ctx).also { box ->
            check = box
            box.setOnCheckedChangeListener { _, _ -> changed() }
        }
        "selection", "many2one", "many2many" -> LinearLayout(ctx).also { column ->
            column.orientation = LinearLayout.VERTICAL
            val value = TextStyles.createText(ctx, "", TextStyle2.Body, DesignSettings.colorsFor(ctx).onSurface)
            shown = value
            column.addView(value)
            val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
            choices = list
            if (def.type == "selection") {
                value.setOnClickListener { list.visibility = if (list.visibility == View.VISIBLE) View.GONE else View.VISIBLE; showOptions(def.selection.map { it.first to it.second }) }
            } else {
                val query = ThemedViews.createTextField(ctx, "Search " + def.label.lowercase())
                text = query
                column.addView(query)
                query.addTextChangedListener(Watcher { search(it) })
            }
            column.addView(list)
        }
        else -> {
            val type = when (def.type) {
                "integer" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                "float", "monetary" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                "date", "datetime" -> InputType.TYPE_CLASS_DATETIME
                else -> InputType.TYPE_CLASS_TEXT
            }
            val hint = when (def.type) {
                "date" -> DateFormats.datePattern()
                "datetime" -> "YYYY-MM-DD HH:mm"
                else -> node.placeholder
            }
            val lines = if (def.type == "text" || def.type == "html") 3 else 1
            ThemedViews.createEditText(ctx, hint, type, lines).also { box ->
                text = box
                box.addTextChangedListener(Watcher { changed() })
                // As the simple form's fields: the typed value is checked when focus leaves.
                box.setOnFocusChangeListener { _, focused -> if (!focused) validationError()?.let { row.showError(it) } }
            }
        }
    }

    private fun changed() {
        if (!form.binding) form.onFieldChanged(row)
    }

    /** Lists [options] (value, label) under the field; a tap picks one. */
    private fun showOptions(options: List<Pair<Any, String>>) {
        val list = choices ?: return
        list.removeAllViews()
        for ((value, label) in options) {
            list.addView(ThemedViews.createRadioOption(ctx, label, value == current) {
                pick(value)
                list.visibility = View.GONE
            })
        }
    }

    /** Searches the related records for [query] within the field's domain and lists them. */
    private fun search(query: String) {
        if (form.binding) return
        val list = choices ?: return
        CaptureJob2(def, form, node, form.host, 0).invoke(query, { found: Any? ->
            val records = (found as? List<*>).orEmpty().filterIsInstance<IdNameRecord>()
            showOptions(records.map { it to it.recordName })
            list.visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
        })
    }

    private fun pick(value: Any) {
        current = if (def.type == "many2many") {
            val chosen = (current as? List<*>).orEmpty().filterIsInstance<IdNameRecord>()
            val record = value as IdNameRecord
            if (chosen.any { it.recordId == record.recordId }) chosen.filter { it.recordId != record.recordId } else chosen + record
        } else value
        show()
        changed()
    }

    private fun show() {
        val value = current
        shown?.text = when (value) {
            is IdNameRecord -> value.recordName
            is List<*> -> value.filterIsInstance<IdNameRecord>().joinToString(", ") { it.recordName }
            null -> "—"
            else -> def.selection.firstOrNull { it.first == value }?.second ?: value.toString()
        }
    }

    /** The value the record stores for the input's content. */
    fun value(): Any? = when (def.type) {
        "boolean" -> check?.isChecked == true
        "selection", "many2one", "many2many" -> current
        "date" -> text!!.text.toString().let { DateFormats.parseDate(it) ?: it.trim() }
        "datetime" -> parseDateTime(text!!.text.toString())
        else -> text!!.text.toString()
    }

    fun setValue(value: Any?) {
        when (def.type) {
            "boolean" -> check?.isChecked = value == true
            "selection", "many2one", "many2many" -> { current = value; show() }
            "date" -> text?.setText(DateFormats.formatDate(value as? String ?: ""))
            "datetime" -> text?.setText((value as? LocalDateTime)?.format(DATE_TIME) ?: "")
            else -> text?.setText(value?.toString() ?: "")
        }
    }

    /** Shows the record's value again (e.g. after the date format changed). */
    fun refresh() {
        val was = form.binding
        form.binding = true
        setValue(form.fieldValues.getValue(node.name))
        form.binding = was
    }

    /**
     * A problem with the typed text: a datetime that does not parse, or what is no e-mail address in
     * a field the record type ([FormWidget.type]) holds as an e-mail.
     */
    fun validationError(): String? {
        val typed = text?.text?.toString().orEmpty()
        if (typed.isNotBlank() && form.host.type.fields.any { it.id == node.name && it.type == FieldType.EMAIL } && !FieldValidator.isEmailList(typed)) return "Enter a valid e-mail address"
        return if (def.type == "datetime" && typed.isNotBlank() && parseDateTime(typed) == null) "use the format YYYY-MM-DD HH:mm" else null
    }

    fun setEnabled(enabled: Boolean) {
        view.isEnabled = enabled
        text?.isEnabled = enabled
        check?.isEnabled = enabled
        shown?.isEnabled = enabled
    }

    private fun parseDateTime(s: String): LocalDateTime? =
        runCatching { LocalDateTime.parse(s.trim(), DATE_TIME) }.getOrNull()

    /** Hands the text after each change to [onText]. */
    private class Watcher(private val onText: (String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onText(s?.toString().orEmpty())
    }

    companion object {
        private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    }
}
