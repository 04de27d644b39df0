package app.ui

import app.activity2.DigestNotifier
import app.reminder.ReminderScheduler
import app.util.AppContextHolder

/** The app's scheduled notifications (the daily digest and the reminder alarm). */
object NotificationGate {
    /** Schedules both again, as at start-up, so they read under the company just chosen; no-op before the app context is set. */
    fun restart() {
        val ctx = AppContextHolder.app ?: return
        DigestNotifier.scheduleFromNow(ctx)
        ReminderScheduler.rescheduleAlarm(ctx)
    }
}
