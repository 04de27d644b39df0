/*
 * Wipes the app's local state in one pass. It cancels the digest alarm and all reminders, deletes
 * the lazy files directory and empties the files cache, and clears the lazy_prefs preferences. It
 * then refreshes the widgets and removes the dynamic shortcuts.
 */
package app.util

import android.content.Context
import android.content.pm.ShortcutManager
import app.dispatch.AppServices
import app.activity2.DigestNotifier
import app.reminder.ReminderScheduler
import com.synoria.capture.widget.LazyWidgetProvider
import java.io.File

/**
 * Removes locally stored Lazy app data.
 */
object AppDataCleaner {
    fun clearAll(context: Context) {
        // AppServices is initialised first because every later step reads AppServices.app.
        AppServices.init(context)
        // The runCatching steps swallow their exceptions, so cleanup continues past them.
        runCatching { DigestNotifier.cancelAlarm(AppServices.app) }
        runCatching { ReminderScheduler.cancelAll(AppServices.app) }
        runCatching { File(AppServices.app.filesDir, "lazy").deleteRecursively() }
        AppServices.filesCache.clear()
        runCatching { AppServices.app.getSharedPreferences("lazy_prefs", Context.MODE_PRIVATE).edit().clear().commit() }
        runCatching { LazyWidgetProvider.updateAll(AppServices.app) }
        runCatching { AppServices.app.getSystemService(ShortcutManager::class.java)?.removeAllDynamicShortcuts() }
    }
}
