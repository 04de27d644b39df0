package app.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.activity2.DigestNotifier
import app.dispatch.AppServices
import reminders.Reminder
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

/**
 * The time reminders ("Call at 10:00", Remind me): one alarm stands for the reminder that rings
 * first; on the alarm every due reminder is posted and marked done, and the alarm moves on. The
 * switch is the "r5d_reminders" preference, on until turned off.
 */
object ReminderScheduler {
    private const val CHANNEL = "oqc_reminders"

    /** The reminders, in reminders.json of the lazy stores' folder. */
    @JvmStatic
    val store: ReminderStore by lazy { ReminderStore(File(AppServices.lazyDir(), "reminders.json")) }

    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        AppServices.init(context)
        return AppServices.prefStore().getBoolean("r5d_reminders", true)
    }

    /**
     * Keeps a reminder for [date] at [time] about record [recordId] of [model] and moves the alarm.
     * Nothing is kept without a time, for a time already past, or while reminders are off.
     */
    @JvmStatic
    fun schedule(
        context: Context, summary: String, who: String, title: String, date: LocalDate,
        time: LocalTime?, label: String, model: String, recordId: Int,
    ) {
        if (time == null || !isEnabled(context)) return
        val at = date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        if (at <= now) return
        synchronized(store.lock) {
            val list = store.load()
            list.add(Reminder(UUID.randomUUID().toString(), summary, who, title, label, model, recordId, at, now, now))
            store.save(list)
        }
        rescheduleAlarm(context)
    }

    /** Sets the alarm for the first waiting reminder; cancels it when none waits or reminders are off. */
    @JvmStatic
    fun rescheduleAlarm(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val next = if (isEnabled(context)) store.activeSorted().firstOrNull() else null
        if (next == null) {
            alarms.cancel(alarmIntent(context))
            return
        }
        alarms.set(AlarmManager.RTC_WAKEUP, next.ringAt(), alarmIntent(context))
    }

    /** Cancels the alarm and forgets every reminder. */
    @JvmStatic
    fun cancelAll(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(alarmIntent(context))
        synchronized(store.lock) { store.save(emptyList()) }
    }

    /**
     * Marks every reminder that is due done and posts it (while reminders are on and notifications
     * are allowed), then sets the alarm for the next one.
     */
    @JvmStatic
    fun onAlarm(context: Context) {
        AppServices.init(context)
        val now = System.currentTimeMillis()
        val due = synchronized(store.lock) {
            val list = store.load()
            val due = list.filter { !it.isDone() && it.ringAt() <= now }
            if (due.isNotEmpty()) {
                store.save(list.map { if (it in due) it.copy(updatedAt = now, doneAt = now) else it })
            }
            due
        }
        if (due.isNotEmpty() && isEnabled(context) && DigestNotifier.canPostNotifications(context)) {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm != null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_HIGH))
                for (r in due) nm.notify(r.id.hashCode(), buildNotification(context, r))
            }
        }
        rescheduleAlarm(context)
    }

    private fun buildNotification(context: Context, r: Reminder) = NotificationCompat.Builder(context, CHANNEL).apply {
        setSmallIcon(android.R.drawable.ic_popup_reminder)
        setContentTitle(r.summary.ifBlank { r.title })
        // For example "Asha Rao - Sample lead".
        setContentText(listOf(r.who, r.title).filter { it.isNotBlank() }.distinct().joinToString(" - "))
        setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
    }.build()

    private fun alarmIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, CHANNEL.hashCode(), Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
