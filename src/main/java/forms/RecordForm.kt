package forms

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.address.Extraction
import app.capture.model.FieldSpec
import app.capture.model.ModelInfo
import app.domain2.NoteBundle
import app.domain2.RecordData
import app.dispatch.FormController
import app.ui.FormWidget
import org.json.JSONObject

/**
 * The generated form's controller: values go into the [widget]'s record. Built with a context and
 * fields instead, it is the form's section: a row a field, [applyFilter] shows those whose label
 * holds the text.
 */
class RecordForm : FormController {
    private var widget: FormWidget? = null
    var type: ModelInfo? = null
    var onChange: (() -> Unit)? = null
    var root: LinearLayout? = null
    private val rows = LinkedHashMap<String, View>()

    constructor(widget: FormWidget, type: ModelInfo, smart: Extraction, onChange: () -> Unit, onSubmit: () -> Any) {
        this.widget = widget
        this.type = type
        this.onChange = onChange
    }

    constructor(context: Context, fields: List<FieldSpec>) {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (field in fields) {
            val row = TextView(context).apply { text = field.label }
            rows[field.label] = row
            column.addView(row)
        }
        root = column
    }

    override fun bindValues(values: Map<String, Any?>) {
        val store = widget?.getRecord()?.store ?: return
        for ((name, value) in values) store.setValue(value, name)
        // The whole record the form gave (a plan's "_odoo_vals", a draft's "_odoo_json") goes back
        // as Odoo reads it; a value the form holds already keeps its shown name.
        val record = (values["_odoo_vals"] as? NoteBundle)?.values ?: (values["_odoo_json"] as? String)?.let(::JSONObject)
        record?.keys()?.forEach { name ->
            val def = store.fieldDefs[name] ?: return@forEach
            val value = store.convertValue(def, record.get(name), store.getValue(name))
            if (!RecordData.valuesEqual(def, value, store.getValue(name))) store.setValue(value, name)
        }
        // The rows show the values bound.
        widget?.refresh()
    }

    override fun applyValues(values: Map<String, Any?>) {
        bindValues(values)
        onChange?.invoke()
    }

    fun applyFilter(text: String) {
        for ((label, row) in rows) row.visibility = if (label.contains(text, true)) View.VISIBLE else View.GONE
    }
}
