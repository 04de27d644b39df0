/*
 * Shows a small fixed-width dialog where the user types a phone number, with a heading, a phone
 * field and three buttons. The buttons and the keyboard's Done action are all wired to handler
 * objects that receive this activity, each built with a different index. savePhoneNumber reads the
 * field and reports the number only when it has enough digits, then closes the dialog. A picked
 * file from request 41 is handed to a background thread.
 */
package com.synoria.capture.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import app.calls.DispatchRunnable
import overlay.AssistOverlay
import app.text2.StringUtils
import app.ui.EditorActionHandler
import app.ui.NumberEntryAction
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.ChipButton
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.ExceptionUtils
import app.view.ViewUtils

// Small dialog for entering a phone number, with Paste, Find and screenshot actions.
class NumberEntryActivity : Activity() {

    companion object {
        const val flags = 0
    }

    /**
     * Assigned in onCreate; savePhoneNumber and the handlers must not run before that.
     */
    lateinit var field: EditText

    /**
     * Only digits are counted, so spaces, '+' and dashes are ignored, but the raw trimmed text is
     * what gets reported. For example, "+91 98765 43210" has 12 digits and passes, while "555-12"
     * has 5 and only shows a toast, leaving the dialog open.
     */
    fun savePhoneNumber() {
        val raw = StringUtils.trim(field.text.toString()).toString()
        val digits = buildString { for (c in raw) if (c.isDigit()) append(c) }
        when {
            digits.length >= 7 -> {
                val name = intent.getStringExtra("name") ?: ""
                // A failed report is logged, and the dialog still closes.
                try {
                    AssistOverlay.reportContact(raw, name, "Number you entered")
                } catch (e: Throwable) {
                    ExceptionUtils.log(e)
                }
                finish()
            }
            else -> Toast.makeText(this, "Enter a phone number", Toast.LENGTH_SHORT).show()
        }
    }

    // Applies the app's appearance settings to the dialog too.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DesignSettings.withAppearance(newBase))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without a data URI returns before the request code is checked.
        val uri = data?.data ?: return
        // The picked file is handled off the main thread.
        if (requestCode == 41 && resultCode == RESULT_OK) Thread(DispatchRunnable(this, 8, uri)).start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dialog theme is set before super.onCreate so that the window is built with it.
        setTheme(android.R.style.Theme_Material_Light_Dialog_NoActionBar)
        super.onCreate(savedInstanceState)
        val colors = DesignSettings.getThemeColorsFor(this)

        val name = intent.getStringExtra("name") ?: ""
        val column = LinearLayout(this@NumberEntryActivity).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp padding on the sides and top, 16 dp at the bottom.
            setPadding(DesignSettings.dpToPixels(this@NumberEntryActivity, 20), DesignSettings.dpToPixels(this@NumberEntryActivity, 20), DesignSettings.dpToPixels(this@NumberEntryActivity, 20), DesignSettings.dpToPixels(this@NumberEntryActivity, 16))
            setBackgroundColor(colors.background)
        }
        // The heading shows the "name" extra, or "Phone number" when the name is blank.
        val heading = TextStyles.createStyledText(this@NumberEntryActivity, if (StringUtils.isBlank(name)) "Phone number" else name, TextStyle2.Headline, colors.primaryText)
        ViewUtils.setAccessibilityHeading(heading, true)
        column.addView(heading)
        // TYPE_CLASS_PHONE brings up the phone keypad; the sample number is only the hint.
        field = ThemedViews.createEditTextWithDefaults(this@NumberEntryActivity, "+91 98765 43210", InputType.TYPE_CLASS_PHONE, 0, 8).apply {
            background = ThemedViews.createDefaultRoundedDrawable(this@NumberEntryActivity, colors.fieldFill, 12, 0, 24)
            setPaddingRelative(DesignSettings.dpToPixels(this@NumberEntryActivity, 12), DesignSettings.dpToPixels(this@NumberEntryActivity, 10), DesignSettings.dpToPixels(this@NumberEntryActivity, 12), DesignSettings.dpToPixels(this@NumberEntryActivity, 10))
            // Done is handled by the editor listener set at the end of onCreate.
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        column.addView(field, LinearLayout.LayoutParams(-1, -2).apply { topMargin = DesignSettings.dpToPixels(this@NumberEntryActivity, 12) })
        // End-aligned action row: Paste and Find.
        val actions = LinearLayout(this@NumberEntryActivity).apply { gravity = Gravity.END }
        // Each button gets the same handler class with its own index, so its behavior is chosen
        // inside NumberEntryAction.
        actions.addView(ChipButton(this@NumberEntryActivity, ButtonKind.Text, "Paste", null, ButtonSize.COMPACT, NumberEntryAction(this@NumberEntryActivity, 0)), LinearLayout.LayoutParams(-2, -2))
        actions.addView(ButtonFactory.createPrimaryButton(this@NumberEntryActivity, "Find", ButtonSize.COMPACT, NumberEntryAction(this@NumberEntryActivity, 1)), LinearLayout.LayoutParams(-2, -2).apply { marginStart = DesignSettings.dpToPixels(this@NumberEntryActivity, 8) })
        column.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = DesignSettings.dpToPixels(this@NumberEntryActivity, 8) })
        column.addView(ChipButton(this@NumberEntryActivity, ButtonKind.Text, "Choose screenshot", null, ButtonSize.COMPACT, NumberEntryAction(this@NumberEntryActivity, 2)),
            LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END })
        setContentView(column)

        // The width is fixed at 320 dp and the height wraps the content (-2).
        window.setLayout(DesignSettings.dpToPixels(this@NumberEntryActivity, 320), -2)
        // The keyboard opens with the dialog so typing can start at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        field.setOnEditorActionListener(EditorActionHandler(0, this@NumberEntryActivity))
    }
}
