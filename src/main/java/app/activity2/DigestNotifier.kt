package app.activity2

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.dispatch.AppServices
import com.synoria.capture.habit.DigestReceiver
import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * The digest notifications. One alarm stands for the next digest that is due: morning and stale at
 * the morning minute, evening at the evening minute, weekly on Monday at the morning minute; a time
 * inside the quiet window moves to its end. On the alarm, the digest of that kind is posted from
 * the cached Today snapshot of the signed-in account.
 */
object DigestNotifier {
    private const val CHANNEL = "oqc_digest"
    private const val EXTRA_KIND = "kind"

    /** From API 33 posting needs POST_NOTIFICATIONS. */
    @JvmStatic
    fun canPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun canNotify(context: Context): Boolean = canPostNotifications(context)

    @JvmStatic
    fun schedule(context: Context) = scheduleFromNow(context)

    /**
     * Replaces the pending alarm with one for the next due digest, or only cancels it when every
     * digest is off.
     */
    @JvmStatic
    fun scheduleFromNow(context: Context) {
        AppServices.init(context)
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val next = nextDue(AppServices.notifySettings(), ZonedDateTime.now())
        if (next == null) {
            alarms.cancel(alarmIntent(context, null))
            return
        }
        alarms.set(AlarmManager.RTC_WAKEUP, next.second.toInstant().toEpochMilli(), alarmIntent(context, next.first))
    }

    @JvmStatic
    fun cancelAlarm(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(alarmIntent(context, null))
    }

    /**
     * Posts the digest the alarm was set for, together with every other enabled digest due at the
     * same time. Nothing is posted when that digest was turned off meanwhile, when notifications
     * are not allowed, or when no Today snapshot is cached yet.
     */
    @JvmStatic
    fun onAlarm(context: Context, intent: Intent) {
        AppServices.init(context)
        val kind = DigestKind.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_KIND) } ?: return
        val settings = AppServices.notifySettings()
        if (!settings.isEnabled(kind) || !canPostNotifications(context)) return
        val account = AppServices.accountKey()
        if (account.isEmpty()) return
        val today = AppServices.snapshotStore().load(account) ?: return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Daily summary", NotificationManager.IMPORTANCE_DEFAULT))
        // Digests due at the same time as this one share its alarm and are posted with it.
        val ref = ZonedDateTime.now().minusDays(1)
        val due = dueAt(settings, kind, ref)
        for (k in DigestKind.entries) {
            if (k != kind && !(settings.isEnabled(k) && dueAt(settings, k, ref).isEqual(due))) continue
            val (title, text) = when (k) {
                DigestKind.MORNING -> "Today's plan" to "${today.dueToday} due today, ${today.overdue} overdue."
                DigestKind.EVENING -> "Before you finish" to "${today.dueToday} still due today, ${today.overdue} overdue."
                DigestKind.WEEKLY -> "This week" to
                    "${today.overdue} overdue, ${today.noActivity} leads without a next step, ${today.missed} missed calls."
                DigestKind.STALE -> "Quiet leads" to
                    "${today.stale} leads have been quiet for ${settings.getStaleDays()} days or more."
            }
            val b = NotificationCompat.Builder(context, CHANNEL)
            b.setSmallIcon(android.R.drawable.ic_popup_reminder)
            b.setContentTitle(title)
            b.setContentText(text)
            b.setAutoCancel(true)
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                b.setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
            }
            // One notification per kind, so a new digest replaces the previous one of its kind.
            nm.notify(CHANNEL.hashCode() + k.ordinal, b.build())
        }
    }

    /** The earliest enabled digest after now; on equal times the first kind in enum order wins. */
    private fun nextDue(settings: NotifySettings, now: ZonedDateTime): Pair<DigestKind, ZonedDateTime>? {
        return DigestKind.entries.filter { settings.isEnabled(it) }.map { kind ->
            kind to dueAt(settings, kind, now)
        }.minByOrNull { it.second }
    }

    /** The first time after [now] at which a digest of [kind] is due. */
    private fun dueAt(settings: NotifySettings, kind: DigestKind, now: ZonedDateTime): ZonedDateTime {
        val quiet = settings.getQuietHours()
        val minute = if (kind == DigestKind.EVENING) settings.getEveningMinute() else settings.getMorningMinute()
        var at = now.truncatedTo(ChronoUnit.DAYS).plusMinutes(minute.toLong())
        if (kind == DigestKind.WEEKLY) at = at.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
        if (!at.isAfter(now)) at = if (kind == DigestKind.WEEKLY) at.plusWeeks(1) else at.plusDays(1)
        if (quiet.isQuietAt(at)) {
            // The end of the quiet window that contains [at]: the same day, or the next one
            // when the window wraps midnight and [at] is before midnight.
            var end = at.truncatedTo(ChronoUnit.DAYS).plusMinutes(quiet.endMin.toLong())
            if (!end.isAfter(at)) end = end.plusDays(1)
            at = end
        }
        return at
    }

    private fun alarmIntent(context: Context, kind: DigestKind?): PendingIntent {
        val intent = Intent(context, DigestReceiver::class.java)
        if (kind != null) intent.putExtra(EXTRA_KIND, kind.name)
        // Extras are not part of the match, so every call refers to the same single alarm.
        return PendingIntent.getBroadcast(
            context, CHANNEL.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
