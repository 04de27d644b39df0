package com.synoria.capture.assist

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.synoria.capture.R

/**
 * Notices when Android has reset the digital assistant (after an update or a force-stop) and
 * offers the one-tap fix, through [AssistWatchRules].
 */
object AssistWatch {
    /** A lost assistant is worth a notification while its last passing test is this recent. */
    private const val COOLDOWN_MS = 7L * 24 * 60 * 60 * 1000
    private const val CHANNEL = "oqc_assist"
    private const val NOTIFICATION_ID = 3

    class Result(val event: AssistWatchRules.Event) {
        val lost: Boolean
            get() = event == AssistWatchRules.Event.LOST || event == AssistWatchRules.Event.STILL_LOST
    }

    /** Looks once; with [allowNotify] a loss may post the fix notification. */
    @JvmOverloads
    fun check(ctx: Context, allowNotify: Boolean = true): Result {
        val status = AssistSetup.status(ctx)
        val event = AssistWatchRules.step(AssistPrefs.wasAssistant(ctx), status.isDefaultAssistant, status.canCapture)
        when (event) {
            AssistWatchRules.Event.REMEMBER_SET, AssistWatchRules.Event.RECOVERED -> AssistPrefs.setWasAssistant(ctx, true)
            else -> Unit
        }
        val sinceVerified = System.currentTimeMillis() - AssistPrefs.verifiedAt(ctx)
        if (AssistWatchRules.shouldNotify(event, AssistPrefs.watch(ctx), sinceVerified, COOLDOWN_MS, allowNotify)) {
            notifyLost(ctx)
        }
        return Result(event)
    }

    /** Opens the fix at once. */
    fun restoreNow(ctx: Context) {
        AssistRestoreActivity.start(ctx)
    }

    private fun notifyLost(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Digital assistant", NotificationManager.IMPORTANCE_DEFAULT))
        val fix = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, AssistRestoreActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_capture)
            .setContentTitle("Android reset your digital assistant")
            .setContentText("Tap to set Quick Capture again.")
            .setContentIntent(fix)
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(NOTIFICATION_ID, n) }
    }
}
