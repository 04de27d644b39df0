package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.dispatch.AppServices
import com.synoria.capture.ui.MainActivity
import com.synoria.capture.widget.LazyWidgetProvider

/** Draws the Today widget from the cached Today snapshot; a tap opens the app. */
object WidgetUpdater {

    @JvmStatic
    fun buildViews(context: Context): RemoteViews {
        // The app has no layouts of its own: the platform's two-line item (a LinearLayout, which a widget may inflate) holds it.
        val views = RemoteViews(context.packageName, android.R.layout.two_line_list_item)
        val acct = AppServices.currentAccountKey()
        val today = if (acct.isNotEmpty()) AppServices.snapshotStore().load(acct) else null
        views.setTextViewText(
            android.R.id.text1,
            if (today == null) "Today" else "Today: ${today.dueToday} due, ${today.overdue} overdue"
        )
        // The first three agenda items, one a line.
        views.setTextViewText(android.R.id.text2, today?.items?.take(3)?.joinToString("\n") { it.title } ?: "")
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(android.R.id.text1, open)
        views.setOnClickPendingIntent(android.R.id.text2, open)
        return views
    }

    /** Redraws every placed Today widget from the cache. */
    @JvmStatic
    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val ids = manager.getAppWidgetIds(ComponentName(context, LazyWidgetProvider::class.java))
        if (ids.isNotEmpty()) manager.updateAppWidget(ids, buildViews(context))
    }
}
