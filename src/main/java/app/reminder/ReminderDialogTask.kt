package app.reminder

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import java.time.LocalDate
import java.time.LocalTime

/**
 * "Remind me" on an item's action sheet: closes the sheet, asks for a day and then a time, and
 * keeps a reminder about record [resId] of [model] (shown as [title], with [phone] as who).
 */
class ReminderDialogTask(
    private val sheet: AlertDialog,
    private val context: Context,
    private val title: String,
    private val subtitle: String,
    private val phone: String,
    private val model: String,
    private val resId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        sheet.dismiss()
        val today = LocalDate.now()
        DatePickerDialog(context, { _, year, month, day ->
            val date = LocalDate.of(year, month + 1, day)
            val now = LocalTime.now()
            TimePickerDialog(context, { _, hour, minute ->
                ReminderScheduler.schedule(context.applicationContext, title, phone, subtitle, date, LocalTime.of(hour, minute), "", model, resId)
            }, now.hour, now.minute, DateFormat.is24HourFormat(context)).show()
        }, today.year, today.monthValue - 1, today.dayOfMonth).show()
        return Unit
    }
}
