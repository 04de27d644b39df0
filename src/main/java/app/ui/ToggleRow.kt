package app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.ClickHandler
import app.domain2.FieldDef
import app.media.UiHelpers
import app.ui3.CheckBoxView2
import app.ui3.TextStyle2
import app.ui3.TextStyles

/**
 * A boolean field of the field list: its label with a switch beside it. The whole row takes the
 * taps (ClickHandler kind 2); the switch itself is hidden from accessibility services.
 */
internal class ToggleRow(ctx: Context, name: String, spec: FieldDef) : BaseField(ctx, name, spec) {

    @JvmField val checkBox = CheckBoxView2(ctx)
    val rowView = LinearLayout(ctx)
    var enabled = true
    private val titleView: TextView

    init {
        checkBox.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        checkBox.isClickable = false
        checkBox.isFocusable = false
        // A user's change clears the error and reports the new value; update() keeps both quiet.
        checkBox.setOnCheckedChangeListener { _, _ -> clearError() }
        // The label row of the frame is replaced by the text beside the switch.
        label.visibility = View.GONE
        rowView.orientation = LinearLayout.HORIZONTAL
        rowView.gravity = Gravity.CENTER_VERTICAL
        rowView.minimumHeight = UiHelpers.dpToPx(ctx, 1, 48f).toInt()
        titleView = TextStyles.createStyledText(ctx, spec.label, TextStyle2.Body, theme.textPrimary)
        rowView.addView(titleView, LinearLayout.LayoutParams(0, -2, 1f))
        rowView.addView(checkBox, LinearLayout.LayoutParams(-2, -2).apply {
            marginStart = UiHelpers.dpToPx(ctx, 1, 12f).toInt()
        })
        rowView.isClickable = true
        rowView.isFocusable = true
        rowView.setOnClickListener(ClickHandler(2, this))
        rowView.contentDescription = spec.label
        addContent(rowView)
    }

    /** Shows [text] beside the switch, with the required mark when [marked]. */
    fun updateLabel(text: String, marked: Boolean) {
        setDisplayText(text, marked)
        titleView.text = FieldText.withRequiredMark(text, marked)
        rowView.contentDescription = FieldText.withRequiredHint(text, marked)
    }

    override fun onDisabledChanged(enabled: Boolean) {
        this.enabled = enabled
        checkBox.isEnabled = enabled
    }

    override fun getValue(): Any? = checkBox.isChecked

    override fun matchesValue(v: Any?): Boolean = checkBox.isChecked == (v == true)

    override fun applyValue(v: Any?) {
        // Only a Boolean true checks the switch; null, false or any other value leaves it off.
        checkBox.isChecked = v == true
    }
}
