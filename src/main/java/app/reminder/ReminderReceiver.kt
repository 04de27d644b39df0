package app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The reminder alarm: posts the due reminders off the main thread and sets the next alarm. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        val app = context.applicationContext
        Thread({
            try {
                ReminderScheduler.onAlarm(app)
            } finally {
                pending.finish()
            }
        }, "oqc-reminders").start()
    }
}
