package app.ui

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import app.domain2.DateFormats
import app.domain2.FieldDef
import app.ui3.ThemedViews
import app.util.ViewFactory
import java.time.LocalDate

/**
 * A date field of the field list: the date in the display pattern of DateFormats, with Clear,
 * Today, Tomorrow and In 1 week chips below it (LabelUpdater kinds 0 to 3). The value is ISO.
 */
internal class DateInputRow(ctx: Context, name: String, spec: FieldDef) : BaseField(ctx, name, spec) {

    @JvmField
    val input: EditText = ThemedViews.createEditText(
        ctx, DateFormats.toUpperPattern(),
        InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 1
    )

    init {
        // A user's edit clears the error and reports the new value; update() keeps both quiet.
        input.doAfterTextChanged { clearError() }
        linkLabel(input)
        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        column.addView(input)
        column.addView(
            ViewFactory.createChipRow(
                ctx, listOf(
                    "Clear" to LabelUpdater(this, 0), "Today" to LabelUpdater(this, 1),
                    "Tomorrow" to LabelUpdater(this, 2), "In 1 week" to LabelUpdater(this, 3)
                )
            )
        )
        addContent(column)
    }

    /** Empties the date. */
    fun reset() {
        input.setText("")
    }

    override fun onDisabledChanged(enabled: Boolean) {
        input.isEnabled = enabled
    }

    /** The ISO date, "" when empty, or null when the text is no date. */
    override fun getValue(): Any? = DateFormats.parseDate(input.text.toString())

    override fun matchesValue(v: Any?): Boolean = getValue() == (v as? String ?: "")

    // Odoo sends false for an empty date, which shows as an empty input.
    override fun applyValue(v: Any?) {
        input.setText(DateFormats.formatDate(v as? String ?: ""))
    }

    companion object {
        /** Today plus [days] and [weeks], in the display pattern. */
        @JvmStatic
        fun defaultDate(days: Long = 0, weeks: Long = 0): String =
            DateFormats.formatDate(LocalDate.now().plusDays(days).plusWeeks(weeks).toString())
    }
}
