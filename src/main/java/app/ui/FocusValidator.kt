/*
 * Wraps an optional focus listener so that a field is checked each time it loses focus, and its
 * error is then set or cleared. The delegate always runs first. A disabled widget gets no check.
 * Otherwise validate tests the required rule before a format rule chosen by the field type.
 */
package app.ui

import android.view.View
import app.capture.model.FieldType
import app.rules.FieldValidator

internal class FocusValidator(
    private val delegate: View.OnFocusChangeListener?,
    private val target: TextFieldWidget,
    private val type: FieldType,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        delegate?.onFocusChange(view, hasFocus)
        if (!hasFocus) {
            // Disabled widgets get a null reason, so leaving one also clears any error already
            // shown.
            val reason = if (target.disabled == true) {
                null
            } else {
                validate(
                    required = target.spec.required,
                    value = target.input.text.toString(),
                    type = type,
                )
            }
            // The error is set on every loss of focus, so a now-valid value clears an
            // earlier error.
            target.setError(reason)
        }
    }

    private fun validate(
        required: Boolean,
        value: String?,
        type: FieldType,
    ): String? {
        var reason = if (required && value.isNullOrBlank()) {
            "Required"
        } else null
        // Format is checked only for non-blank text, so an empty optional field passes. For
        // example, an optional EMAIL field left blank gives null, while text that isEmailList
        // rejects gives the e-mail message. Types other than EMAIL, PHONE and FLOAT never get a
        // format error.
        if (reason == null && !value.isNullOrBlank()) {
            reason = when (type) {
                FieldType.EMAIL -> if (!FieldValidator.isEmailList(value)) "Enter a valid e-mail address" else null
                FieldType.PHONE -> if (!FieldValidator.isPhoneNumber(value)) "Enter a valid phone number" else null
                FieldType.FLOAT -> if (!FieldValidator.isNumeric(value)) "Enter a number" else null
                else -> null
            }
        }
        return reason
    }
}
