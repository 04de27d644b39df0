package forms

import app.address.Extraction
import app.dispatch.FormController
import panel.RecordModel

/** The form of a record with lines: its values go into the loaded [model]'s record. */
class LineForm : FormController {
    var model: RecordModel? = null
    var actions: Any? = null
    var smart: Extraction? = null
    var onChange: (() -> Unit)? = null
    var onSubmit: (() -> Any)? = null
    var binder: LineBinder? = null

    override fun bindValues(values: Map<String, Any?>) {
        val store = model?.record?.store ?: return
        for ((name, value) in values) store.setValue(value, name)
    }

    override fun applyValues(values: Map<String, Any?>) {
        bindValues(values)
        onChange?.invoke()
    }
}
