package app.ui

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import app.domain2.DateFormats
import app.domain2.FieldDef
import app.ui3.ThemedViews
import app.util.ViewFactory
import outbox.DraftUtils

/**
 * A date-and-time field of the field list: the date in the display pattern of DateFormats beside
 * an HH:mm time, with Clear, Today, Tomorrow, 10:00, 14:00 and 18:00 chips below them
 * (DateSlotAction kinds 0 to 5). The value is "YYYY-MM-DD HH:mm:ss" as Odoo stores it.
 */
class DateTimeField(ctx: Context, name: String, spec: FieldDef) : BaseField(ctx, name, spec) {

    val dateField: TextView = ThemedViews.createEditText(
        ctx, DateFormats.toUpperPattern(),
        InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 1
    )
    val timeField: TextView = ThemedViews.createEditText(
        ctx, "HH:mm", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME, 1
    )

    init {
        // A user's edit clears the error and reports the new value; update() keeps both quiet.
        dateField.doAfterTextChanged { clearError() }
        timeField.doAfterTextChanged { clearError() }
        linkLabel(dateField as EditText)
        val inputs = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        inputs.addView(dateField, LinearLayout.LayoutParams(0, -2, 1f))
        inputs.addView(timeField, LinearLayout.LayoutParams(0, -2, 1f))
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        column.addView(inputs)
        column.addView(
            ViewFactory.createChipRow(
                ctx, listOf(
                    "Clear" to DateSlotAction(this, 0), "Today" to DateSlotAction(this, 1),
                    "Tomorrow" to DateSlotAction(this, 2), "10:00" to DateSlotAction(this, 3),
                    "14:00" to DateSlotAction(this, 4), "18:00" to DateSlotAction(this, 5)
                )
            )
        )
        addContent(column)
    }

    /** Empties the date and the time. */
    fun reset() {
        dateField.setText("")
        timeField.setText("")
    }

    override fun onDisabledChanged(enabled: Boolean) {
        dateField.isEnabled = enabled
        timeField.isEnabled = enabled
    }

    /** "" when the date is empty, null when the date or time does not parse; no time gives 00:00. */
    override fun getValue(): Any? {
        val date = DateFormats.parseDate(dateField.text.toString()) ?: return null
        if (date.isEmpty()) return ""
        val time = if (timeField.text.isBlank()) "00:00"
        else DraftUtils.parseTime(timeField.text.toString())?.format(DraftUtils.TIME_FORMAT) ?: return null
        return "$date $time:00"
    }

    override fun matchesValue(v: Any?): Boolean = getValue() == (v as? String ?: "")

    // Odoo sends false for an empty value, which shows as empty inputs.
    override fun applyValue(v: Any?) {
        val text = (v as? String ?: "").trim()
        dateField.setText(DateFormats.formatDate(text.substringBefore(' ')))
        timeField.setText(text.substringAfter(' ', "").take(5))
    }
}
