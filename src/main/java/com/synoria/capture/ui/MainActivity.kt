package com.synoria.capture.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import app.ui.CalendarCheckScreen
import app.ui.GoogleTasksSetupScreen
import app.ui.OdooAccountPage
import app.ui.Page
import app.ui.PendingSavesView
import outbox.AppContainer

/**
 * The launcher activity. Besides the screens NavHostActivity opens, it opens the Odoo account
 * page (screen=connect), the outbox (screen=outbox, retrying retry_id when given), the Google Tasks
 * setup and the calendar check, asks for calendar access on request_calendar, and runs launcher
 * shortcuts (RUN_SHORTCUT with shortcut_id).
 */
class MainActivity : NavHostActivity() {

    override fun screenFromIntent(intent: Intent): Page = when (intent.getStringExtra("screen")) {
        "connect" -> OdooAccountPage()
        // A notification's intent may start a fresh process, before App's startup task has set up the container.
        "outbox" -> { AppContainer.init(this); PendingSavesView(intent.getStringExtra("retry_id")) }
        "tasks_setup" -> GoogleTasksSetupScreen()
        "calendar_check" -> CalendarCheckScreen()
        else -> super.screenFromIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestCalendarIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        // A launcher shortcut only runs its action; the pages on the stack stay as they are.
        if (intent.action == ACTION_RUN_SHORTCUT) {
            setIntent(intent)
            handleShortcut(intent)
            return
        }
        super.onNewIntent(intent)
        requestCalendarIfAsked(intent)
    }

    private fun requestCalendarIfAsked(intent: Intent) {
        if (!intent.getBooleanExtra("request_calendar", false)) return
        // Removed so a recreation from the same intent does not ask again.
        intent.removeExtra("request_calendar")
        requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), 11)
    }

    fun requestNotifications() {
        requestNotificationPermission()
    }

    /** Asks for POST_NOTIFICATIONS, a runtime permission from API 33; below that there is nothing to ask. */
    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 12)
        }
    }

    companion object {
        const val ACTION_RUN_SHORTCUT = "com.synoria.capture.action.RUN_SHORTCUT"
    }
}
