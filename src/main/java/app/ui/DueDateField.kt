/*
 * Shows a date typed as text, with three chips that fill it in. The value read back is only the
 * trimmed text; its format is not checked here.
 */
package app.ui

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import app.calls.MultiTextWatcher
import app.capture.model.FieldSpec
import app.ui3.ThemedViews
import app.util.ViewFactory

/** Date field: a YYYY-MM-DD text input with Today, Tomorrow and
 *  In 1 week chips below it. */
internal class DueDateField(ctx: Context, spec: FieldSpec) :
    FormField(ctx, spec) {
    val dateInput = ThemedViews.createEditTextWithDefaults(
        ctx, "YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
    )

    init {
        bindEditText(dateInput)
        dateInput.addTextChangedListener(MultiTextWatcher(4, this))
        val container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        container.addView(dateInput)
        // The chips pass indexes 0, 1 and 2 to DateSetter, in the same order as their labels.
        container.addView(
            ViewFactory.createChipRow(
                ctx, listOf(
                    "Today" to DateSetter(this, 0),
                    "Tomorrow" to DateSetter(this, 1), "In 1 week" to DateSetter(this, 2)
                )
            )
        )
        arrange(container, false)
    }

    override fun applyValue(value: Any?) {
        // Null becomes an empty input; any other value is shown through toString.
        dateInput.setText(value?.toString().orEmpty())
    }

    /**
     * Trimmed, so an empty or all-space input gives an empty string.
     */
    override fun getValue(): Any = dateInput.text.toString().trim()
}
