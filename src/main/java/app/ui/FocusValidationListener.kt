/*
 * Reacts to focus changes in one of two ways, chosen by kind. With kind 0, it first forwards the
 * event to an earlier listener passed as source, then records the focus on the BaseField target
 * and updates it. With any other kind, it validates a FormField when its EditText loses focus.
 * Read-only fields are skipped, an empty required field reports "Required", and any other
 * non-blank value is checked against its field type.
 */
package app.ui

import android.view.View
import android.widget.EditText
import app.capture.model.FieldType
import app.rules.FieldValidator

class FocusValidationListener(val source: Any?, val kind: Int, val target: Any?) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                val previous = source as View.OnFocusChangeListener?
                val field = target as BaseField
                // The earlier listener runs first, so its behaviour happens before the field
                // redraws.
                previous?.onFocusChange(view, hasFocus)
                field.focused = hasFocus
                field.update()
            }
            else -> {
                val field = source as FormField
                val edit = target as EditText
                // Nothing is checked when the field gains focus.
                if (!hasFocus) {
                    val readOnly = field.spec.readOnly
                    val spec = field.spec
                    if (!readOnly) {
                        val required = spec.required
                        val empty = field.isEmpty()
                        // The Required check comes before any type check. For example, an empty
                        // required e-mail field shows only "Required".
                        val missing = if (required && empty) "Required" else null
                        if (missing != null) {
                            field.showError(missing)
                        } else {
                            val type = spec.type
                            val value = edit.text.toString()
                            var error: String? = null
                            // Blank values skip the type checks, so an empty optional phone field
                            // shows no error. Types other than these three are not checked.
                            if (!value.isBlank()) {
                                // The e-mail, phone and number field types.
                                when (type) {
                                    FieldType.EMAIL -> if (!FieldValidator.isEmailList(value)) error = "Enter a valid e-mail address"
                                    FieldType.PHONE -> if (!FieldValidator.isPhoneNumber(value)) error = "Enter a valid phone number"
                                    FieldType.NUMBER -> if (!FieldValidator.isNumeric(value)) error = "Enter a number"
                                    else -> {}
                                }
                            }
                            if (error != null) {
                                field.showError(error)
                            }
                        }
                    }
                }
            }
        }
    }
}
