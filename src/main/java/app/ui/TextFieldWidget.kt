package app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.activity.decimalToTime
import app.activity.timeToDecimalHours
import app.calls.MultiTextWatcher
import app.capture.model.FieldType
import app.domain2.FieldDef
import app.ui3.Density
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.media.UiHelpers

/**
 * A freeform text input, shared by char/text and email/phone/url. Plain text fields wrap
 * onto up to three visible lines; fields flagged multiline stay multi-line from the start.
 */
internal class TextFieldWidget(ctx: Context, name: String, spec: FieldDef, widget: String?, initialValue: String?, multiline: Boolean) : BaseField(ctx, name, spec) {

    val input: EditText
    /** True when this is a float rendered as an H:MM duration (widget="float_time"). */
    val floatTime = widget == "float_time" && spec.type == "float"

    init {
        // Float-time is excluded because an H:MM entry needs a colon, which a number keyboard does
        // not offer.
        val numeric = !floatTime && (spec.type == "integer" || spec.type == "float" || spec.type == "monetary")
        val defaultLabel = spec.label
        // Null, blank, or text equal to the field label (ignoring case) shows "Not set" instead.
        val initShown = if (initialValue != null && !initialValue.isBlank() && !initialValue.equals(defaultLabel, ignoreCase = true)) initialValue else "Not set"
        input = ThemedViews.createEditText(ctx, initShown, if (numeric) {
            // Numeric fields accept a sign; only "integer" leaves out the decimal point.
            var f = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            if (spec.type != "integer") f = f or InputType.TYPE_NUMBER_FLAG_DECIMAL
            f
        } else when (widget) {
            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "phone" -> InputType.TYPE_CLASS_PHONE
            "url" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }, if (multiline) 3 else 1)
        // Every edit re-runs the type check and refreshes the status hint from the current value.
        input.addTextChangedListener(MultiTextWatcher(7, ActionDispatcher5(3, this)))
        linkLabel(input)
        if (!multiline) {
            // Plain text wraps onto up to three lines instead of scrolling sideways.
            if (!numeric && widget != "email" && widget != "phone" && widget != "url") {
                input.isSingleLine = false
                input.maxLines = 3
                input.setHorizontallyScrolling(false)
                // The raw type is set so the multi-line setup above is not reset to a single line.
                input.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                input.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            }
            // The minimum height follows the stored density setting, read once and cached.
            var density = DesignSettings.density
            // Falls back to "compact" when there are no prefs or the stored key matches no
            // Density.
            if (density == null) {
                val stored = DesignSettings.prefs?.getString("density", "compact") ?: "compact"
                density = Density.values().firstOrNull { it.key == stored } ?: Density.COMPACT
                DesignSettings.density = density
            }
            // For example, a density scale of 2 gives a minimum height of 2 dp in pixels.
            input.minHeight = UiHelpers.dpToPx(ctx, 1, density.scale().toFloat()).toInt()
            buildRow(input)
        } else {
            addContent(input)
        }
        val keyboard = if (numeric) FieldType.NUMBER else when (widget) {
            "email" -> FieldType.EMAIL
            "phone" -> FieldType.PHONE
            else -> FieldType.CHAR
        }
        // The earlier focus listener is handed to the new one rather than dropped.
        val previous = input.onFocusChangeListener
        input.onFocusChangeListener = FocusValidator(previous, this, keyboard)
    }

    /** After an edit: clears the error and shows the help text, if any, under the field. */
    fun refresh() {
        clearError()
        val help = getHelpText()
        helpText.text = help ?: ""
        helpText.visibility = if (help == null) View.GONE else View.VISIBLE
    }

    override fun onDisabledChanged(enabled: Boolean) {
        input.isEnabled = enabled
    }

    override fun getValue(): Any? {
        val text = input.text.toString().trim()
        // A float-time value is typed as H:MM but stored as a decimal number of hours.
        return if (floatTime) timeToDecimalHours(text) else text
    }

    /**
     * Shown only for a non-blank float-time entry whose converted value fails the check.
     */
    override fun getHelpText(): String? = if (floatTime && !input.text.isBlank() && timeToDecimalHours(input.text.toString().trim()).toDoubleOrNull() == null) "Use hours and minutes, for example 1:30" else null

    /**
     * A float-time value goes through H:MM and back, so it matches what getValue would return for
     * it; an empty value stays empty.
     */
    override fun matchesValue(value: Any?): Boolean = (getValue() as String) == if (floatTime) { val v = (value?.toString() ?: "").trim(); if (v.isNotEmpty()) timeToDecimalHours(decimalToTime(v)) else v } else (value?.toString() ?: "").trim()
    override fun applyValue(value: Any?) {
        val v = value?.toString() ?: ""
        input.setText(if (floatTime) decimalToTime(v) else v)
    }
}
