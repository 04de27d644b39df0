/*
 * Renders a checkbox field as one horizontal row, with the label text on the left and a
 * CheckBoxView2 on the right. The switch ignores touches and focus, so taps and accessibility go
 * through the root view, and the field's own label is hidden because the row draws its own text.
 * The value is simply the checked state.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.calls.ClickHandler
import app.calls.TaskRunner
import app.capture.model.FieldSpec
import app.overlay.AccessibilityHelper
import app.ui3.CheckBoxView2
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.media.UiHelpers

/**
 * Renders a checkbox field as a label with a switch beside it.
 * The whole row takes the clicks and carries the accessibility description;
 * the switch itself is hidden from accessibility services.
 */
internal class CheckboxField(ctx: Context, spec: FieldSpec) : FormField(ctx, spec) {

    val toggle: CheckBoxView2

    init {
        toggle = CheckBoxView2(ctx)
        // The value 2 is the platform constant for "not important for accessibility", so screen
        // readers skip the switch and read the row instead.
        toggle.setImportantForAccessibility(2)
        // Because the switch is neither clickable nor focusable, a tap on it falls through to the
        // root's click handler.
        toggle.setClickable(false)
        toggle.setFocusable(false)
        label.setVisibility(View.GONE)
        toggle.setOnCheckedChangeListener(CheckedChangeHandler(2, this))

        val row = LinearLayout(ctx)
        row.setOrientation(LinearLayout.HORIZONTAL)
        row.setGravity(Gravity.CENTER_VERTICAL)
        // The row is at least 48dp tall, which keeps the whole row a comfortable touch target.
        row.setMinimumHeight(UiHelpers.dpToPx(ctx, 1, 48.0f).toInt())

        val text = TextStyles.createStyledText(ctx, FieldText.withRequiredMark(spec.label.orEmpty(), spec.required), TextStyle2.Body, theme.textPrimary)
        // A width of zero with weight 1 lets the text fill all space the switch does not use; -2
        // is WRAP_CONTENT.
        row.addView(text, LinearLayout.LayoutParams(0, -2, 1.0f))

        val toggleLp = LinearLayout.LayoutParams(-2, -2)
        toggleLp.setMarginStart(UiHelpers.dpToPx(ctx, 1, 12.0f).toInt())
        row.addView(toggle, toggleLp)

        this.arrange(row, false)

        root.setClickable(true)
        root.setFocusable(true)
        root.setOnClickListener(ClickHandler(3, this))
        val contentDescription = FieldText.withRequiredHint(spec.label.orEmpty(), spec.required)
        val describe = TaskRunner(11, this)
        root.setContentDescription(contentDescription)
        root.setFocusable(true)
        root.setAccessibilityDelegate(AccessibilityHelper(1, describe))
    }

    override fun getValue(): Any? = toggle.isChecked()

    /**
     * An unchecked box reports itself as empty.
     */
    override fun isEmpty(): Boolean = !toggle.isChecked()

    override fun applyValue(value: Any?) {
        // Only a Boolean true checks the box; null, the string "true" or any other value unchecks
        // it.
        toggle.setChecked(value == true)
    }
}
