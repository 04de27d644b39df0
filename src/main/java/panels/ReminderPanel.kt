package panels

import android.content.Context
import app.reminder.ReminderScheduler
import app.reminder.ReminderStore

/**
 * A list of the reminders in [store] (ActionRunnable2 28 snoozes one of them): [refresh] sets the
 * alarm for the next one to ring and shows the list again through [redraw].
 */
class ReminderPanel(
    @JvmField val context: Context,
    @JvmField val store: ReminderStore,
    private val redraw: Runnable,
) {
    fun refresh() {
        ReminderScheduler.rescheduleAlarm(context)
        redraw.run()
    }
}
