package com.synoria.capture.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import app.dispatch.AppServices
import app.widget.WidgetUpdater

/**
 * Widget provider.
 *
 * Widgets are populated from cache synchronously in onUpdate(). When the cached
 * snapshot is missing or older than ONE_HOUR_MS, a silent background refresh runs
 * on a worker thread and calls [WidgetUpdater.updateAll] again from there; goAsync()
 * keeps the receiver alive until the worker finishes.
 */
class LazyWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        AppServices.instance.init(context)
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, WidgetUpdater.buildViews(context))
        }

        // Stale-while-revalidate: maybe kick a silent background refresh.
        val acct = AppServices.currentAccountKey()
        // Null when there is no account or no stored snapshot. A missing snapshot counts as stale.
        val ageMs = if (acct.isNotEmpty()) {
            AppServices.snapshotStore().load(acct)?.let { System.currentTimeMillis() - it.asOf }
        } else {
            null
        }
        // A refresh starts only when an account is set and "sh_today" is on (default true). The
        // snapshot must also be missing or older than 3,600,000 ms.
        if (acct.isNotEmpty() &&
            AppServices.recentsSettings().prefs.getBoolean("sh_today", true) &&
            (ageMs == null || ageMs > ONE_HOUR_MS)
        ) {
            // goAsync must run before the thread starts so the broadcast stays alive for the
            // worker.
            val pending = goAsync()
            Thread { handleUpdate(acct, context, pending) }.start()
        }
    }

    companion object {
        private const val ONE_HOUR_MS = 60L * 60L * 1000L

        /** Redraws the widgets from the cache (after the app changed the data they show). */
        @JvmStatic
        fun updateAll(context: Context) = WidgetUpdater.updateAll(context)

        @JvmStatic
        fun refresh(context: Context) = updateAll(context)

        @JvmStatic
        fun refreshAll(context: Context) = updateAll(context)

        @JvmStatic
        fun requestUpdate(context: Context) = updateAll(context)

        @JvmStatic
        fun handleUpdate(acct: String, context: Context, pending: BroadcastReceiver.PendingResult) {
            try {
                AppServices.dayCounterStore().fetchFeed(acct, true)
                WidgetUpdater.updateAll(context)
            } catch (e: Exception) {
                // ignore
            } finally {
                // In finally so the pending result is released even when the refresh or update
                // throws.
                pending.finish()
            }
        }
    }
}
