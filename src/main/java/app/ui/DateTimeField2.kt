package app.ui

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import app.calls.MultiTextWatcher
import app.capture.model.FieldSpec
import app.ui3.ThemedViews
import app.util.ViewFactory
import outbox.DraftUtils
import java.time.LocalTime

/** Date and time field: a YYYY-MM-DD input beside an HH:mm input, with Today, Tomorrow, 10:00,
 *  14:00 and 18:00 chips below them. */
internal class DateTimeField2(ctx: Context, spec: FieldSpec) :
    FormField(ctx, spec) {
    val dateInput = ThemedViews.createEditTextWithDefaults(
        ctx, "YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
    )
    val timeInput = ThemedViews.createEditTextWithDefaults(
        ctx, "HH:mm", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
    )

    init {
        bindEditText(dateInput)
        dateInput.addTextChangedListener(MultiTextWatcher(5, this))
        timeInput.addTextChangedListener(MultiTextWatcher(5, this))
        val inputs = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        inputs.addView(dateInput, LinearLayout.LayoutParams(0, -2, 1f))
        inputs.addView(timeInput, LinearLayout.LayoutParams(0, -2, 1f))
        val container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        container.addView(inputs)
        // Each DateTimeShortcutAction index (0 to 4) pairs with the chip label next to it.
        container.addView(
            ViewFactory.createChipRow(
                ctx, listOf(
                    "Today" to DateTimeShortcutAction(this, 0), "Tomorrow" to DateTimeShortcutAction(this, 1),
                    "10:00" to DateTimeShortcutAction(this, 2), "14:00" to DateTimeShortcutAction(this, 3),
                    "18:00" to DateTimeShortcutAction(this, 4)
                )
            )
        )
        arrange(container, false)
    }

    /** Splits "YYYY-MM-DD HH:mm:ss" into the two inputs; a null value clears both. */
    override fun applyValue(value: Any?) {
        val text = value?.toString().orEmpty().trim()
        dateInput.setText(text.substringBefore(' '))
        timeInput.setText(text.substringAfter(' ', "").take(5))
    }

    /**
     * "YYYY-MM-DD HH:mm:ss", or null while the date is missing or either input does not parse.
     * With no time the value lands at 09:00, as FieldDefaults does for a date alone.
     */
    override fun getValue(): Any? {
        val date = DraftUtils.parseDate(dateInput.text.toString()) ?: return null
        val time = if (timeInput.text.isBlank()) LocalTime.of(9, 0)
        else DraftUtils.parseTime(timeInput.text.toString()) ?: return null
        return date.atTime(time).format(DraftUtils.DATE_TIME_FORMAT)
    }
}
