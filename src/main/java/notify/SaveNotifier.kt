package notify

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import app.ui2.NotificationUi
import queue.SaveJob

/** The save notifications, as [ui] posts them for an outbox entry. */
class SaveNotifier(val ui: NotificationUi) {
    val context: Context get() = ui.context

    fun canNotify(): Boolean = ui.canPostNotifications()

    fun ensureChannel(importance: Int, id: String, name: String) = ui.createChannel(importance, id, name)

    fun manager(): NotificationManager? = ui.notificationManager

    fun contentIntent(requestCode: Int, retryId: String?): PendingIntent = ui.createOutboxIntent(requestCode, retryId)

    fun showSaved(job: SaveJob, text: String?) = ui.notifySaved(job.entry, text)

    fun showFailed(job: SaveJob) = ui.notifyFailure(job.entry)

    companion object {
        @JvmStatic
        fun notificationId(job: SaveJob): Int = NotificationUi.notificationId(job.entry)

        @JvmStatic
        fun jobLabel(job: SaveJob): String = NotificationUi.describeSave(job.entry)
    }
}
