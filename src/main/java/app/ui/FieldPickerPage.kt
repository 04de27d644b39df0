package app.ui

import app.form.FieldSpec

/**
 * A page whose field can be filled from a picker (DialogClickListener kind 0: the first choice
 * passes "me", any other opens the page's full picker for [field] in [model]).
 */
interface FieldPickerPage {
    fun openPicker(field: FieldSpec, model: String, receiver: ValueReceiver)
}
