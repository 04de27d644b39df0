/*
 * Quick-fill buttons for a DateTimeField: kind 0 resets it, 1 and 2 enter today's or tomorrow's
 * date, 3 and 4 set preset times, and any other kind sets 18:00.
 */
package app.ui

import app.domain2.DateFormats
import java.time.LocalDate

class DateSlotAction(private val owner: DateTimeField, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> owner.reset()
            // LocalDate.toString yields an ISO yyyy-MM-dd string, which formatDate turns into the
            // displayed form; plusDays(0) keeps today's date.
            1 -> owner.dateField.text = DateFormats.formatDate(
                LocalDate.now().plusDays(0L).toString())
            2 -> owner.dateField.text = DateFormats.formatDate(
                LocalDate.now().plusDays(1L).toString())
            3 -> owner.timeField.text = "10:00"
            4 -> owner.timeField.text = "14:00"
            else -> owner.timeField.text = "18:00"
        }
        return Unit
    }
}
