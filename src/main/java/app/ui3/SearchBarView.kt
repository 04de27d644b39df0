/*
 * Builds a pill-shaped search bar from a leading search icon, a single-line EditText that takes
 * the remaining width, and a clear button that starts hidden. Text changes and the keyboard action
 * key go through a MultiTextWatcher and an EditorActionHandler registered at the end of init. The
 * text property reads the field on each access and trims it.
 */
package app.ui3

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import app.calls.MultiTextWatcher
import app.ui.ActionDispatcher5
import app.ui.EditorActionHandler
import app.util.DesignSettings
import app.util.IconButtons
import app.util.IconViewFactory
import com.synoria.capture.R

/**
 * Full-width search bar.
 *
 * Pill-shaped outer border + fill, magnifying-glass leading icon, editable
 * text field, X clear button that starts hidden.
 */
class SearchBarView(
    context: Context,
    hint: String,
    val listener: (String?) -> Unit
) : LinearLayout(context) {

    val input: EditText
    val clearButton: ImageView
    /**
     * Computed on every read, so "  cafe " comes back as "cafe".
     */
    val text: String
        get() = input.getText().toString().trim()

    init {
        val colors = DesignSettings.getThemeColorsFor(context)
        setOrientation(HORIZONTAL)
        setGravity(Gravity.CENTER_VERTICAL)
        setMinimumHeight(DesignSettings.dpToPixels(context, 48))
        setBackground(
            createDefaultRoundedDrawable(context, colors.fillColor, 999, colors.cardBackground, 16)
        )
        // There is no vertical padding on the bar; the field's own 10dp padding and 48dp minimum
        // set the height.
        setPaddingRelative(
            DesignSettings.dpToPixels(context, 12),
            0,
            DesignSettings.dpToPixels(context, 4),
            0
        )

        val secondaryText = colors.textSecondary

        // Leading magnifying glass
        val glass = IconViewFactory.createIcon(context, R.drawable.ic_search, secondaryText, 18)
        // The 18dp square matches the size passed to createIcon, with an 8dp gap before the text.
        val glassParams = LayoutParams(
            DesignSettings.dpToPixels(context, 18),
            DesignSettings.dpToPixels(context, 18)
        )
        glassParams.setMarginEnd(DesignSettings.dpToPixels(context, 8))
        addView(glass, glassParams)

        // Input
        val field = EditText(context)
        // Dropping the EditText's default background removes its underline, leaving only the bar's
        // pill.
        field.setBackground(null)
        field.setHint(hint)
        field.setHintTextColor(secondaryText)
        TextStyles.applyStyle(
            field,
            TextStyle2.Body,
            colors.textPrimary
        )
        field.setHintTextColor(secondaryText) // set again after applyStyle
        // Suggestions are turned off for search terms. No-extract-UI stops a full-screen editor in
        // landscape, and the action key shows as search.
        field.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT)
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI)
        field.setMaxLines(1)
        // Single-line mode keeps Enter from inserting a newline, so the key triggers the editor
        // action instead.
        field.setSingleLine(true)
        field.setPaddingRelative(0, DesignSettings.dpToPixels(context, 10), 0, DesignSettings.dpToPixels(context, 10))
        field.setMinHeight(DesignSettings.dpToPixels(context, 48))
        // The hint also serves as the spoken label, since the field has no separate visible label.
        field.setContentDescription(hint)
        this.input = field
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // Trailing clear-X — hidden at first
        val clear = IconButtons.createIconButton(context, R.drawable.ic_close, "Clear search", secondaryText,
            ActionDispatcher5(16, this))
        // GONE rather than INVISIBLE, so the field takes the space until the button is shown.
        clear.setVisibility(GONE)
        this.clearButton = clear
        addView(clear)

        // Text change handling
        input.addTextChangedListener(MultiTextWatcher(13, this))

        // IME action handling
        input.setOnEditorActionListener(EditorActionHandler(2, context))
    }
}
