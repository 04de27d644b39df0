/*
 * Builds the EditText for a text-like form field. The field type is first mapped to an InputKind
 * and then to Android input-type flags, which set the keyboard. CHAR fields are then set to wrap
 * onto up to three lines. Single-line types get a minimum height taken from the density setting.
 * The text watcher is attached before bindEditText and arrange, and getValue returns the trimmed
 * text.
 */
package app.ui

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.calls.MultiTextWatcher
import app.capture.model.FieldSpec
import app.capture.model.FieldType
import app.ui3.Density
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.media.UiHelpers

/**
 * Renders a text-like field as an EditText whose keyboard matches the field type.
 * Single-line types get the minimum row height of the chosen density.
 */
internal class TextInputField(ctx: Context, spec: FieldSpec) : FormField(ctx, spec) {

    val editText: EditText

    init {
        val t = spec.type
        // TEXT is the only multi-line type here, and any type not listed, such as a custom one, is
        // treated as not single-line.
        val singleLine = t === FieldType.CHAR || t === FieldType.EMAIL || t === FieldType.PHONE ||
                t === FieldType.NUMBER || t === FieldType.URL
        val kind = when (t) {
            FieldType.TEXT -> InputKind.MULTILINE
            FieldType.EMAIL -> InputKind.EMAIL
            FieldType.PHONE -> InputKind.PHONE
            FieldType.URL -> InputKind.URL
            FieldType.NUMBER -> InputKind.DECIMAL
            else -> if (ContactPatterns.contactPattern.containsMatchIn(spec.label.orEmpty())) {
                InputKind.TEXT_WORDS
            } else {
                InputKind.TEXT_SENTENCES
            }
        }
        val inputType = when (kind) {
            InputKind.TEXT_WORDS -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            InputKind.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            InputKind.PHONE -> InputType.TYPE_CLASS_PHONE
            InputKind.DECIMAL -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
            InputKind.URL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        // TEXT fields start with three visible lines and all other types with one.
        editText = ThemedViews.createEditText(ctx, "Not set", inputType, if (spec.type === FieldType.TEXT) 3 else 1)
        editText.addTextChangedListener(MultiTextWatcher(11, this))
        // setRawInputType re-applies the input type chosen above, so a CHAR field with a name-like
        // label keeps word capitalisation.
        if (spec.type === FieldType.CHAR) {
            editText.setSingleLine(false)
            editText.setMaxLines(3)
            editText.setHorizontallyScrolling(false)
            editText.setRawInputType(inputType)
            // With wrapping switched on, the Done action and the flag that stops full-screen
            // extract editing keep the keyboard in its compact form.
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE)
        }
        if (singleLine) {
            // The density is read from the saved settings once and then cached.
            var density = DesignSettings.density
            if (density == null) {
                val prefs = DesignSettings.prefs
                // If the preferences are missing or hold an unknown key, the density falls back to
                // compact.
                val saved = if (prefs != null) prefs.getString("density", "compact") else "compact"
                density = Density.values().firstOrNull { it.key == saved } ?: Density.COMPACT
                DesignSettings.density = density
            }
            editText.setMinHeight(UiHelpers.dpToPx(ctx, 1, density.rowHeightDp().toFloat()).toInt())
        }
        bindEditText(editText)
        arrange(editText, singleLine)
    }

    /**
     * Because the text is trimmed, input made only of spaces reads back as an empty string.
     */
    override fun getValue(): Any? = editText.getText().toString().trim()

    override fun applyValue(value: Any?) {
        // A null value clears the field; any other value is shown through its toString.
        editText.setText(value?.toString() ?: "")
    }

    /** [editText] under the simple form's name (DuplicateCheckPanel sets its IME action). */
    val input: EditText get() = editText
}
