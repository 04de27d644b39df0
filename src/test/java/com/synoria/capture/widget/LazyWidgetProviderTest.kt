package com.synoria.capture.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.capture.model.SessionManager
import app.util.AppContextHolder
import app.ui.connect
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 8: a placed Today widget with no cached day refreshes it from Odoo and shows its counts. */
@RunWith(RobolectricTestRunner::class)
class LazyWidgetProviderTest {
    private val odoo = OdooServer(0)

    @Before fun start() { odoo.start() }
    @After fun stop() { odoo.stop() }

    @Test
    fun theTodayWidgetIsRefreshedFromOdoo() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Placing the widget draws it from the (empty) cache.
        val id = manager.createWidget(LazyWidgetProvider::class.java, android.R.layout.two_line_list_item)
        val title = { (manager.getViewFor(id).findViewById<TextView>(android.R.id.text1))!!.text.toString() }
        assertEquals("Today", title())

        // The connection is saved; in a fresh process nothing has signed in when the system's update comes.
        connect(odoo)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, LazyWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val deadline = System.currentTimeMillis() + 15_000
        while (!title().startsWith("Today:") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // The stand-in's seed has one activity due today (a call back on a lead), in the Odoo user's day.
        assertEquals("Today: 1 due, 0 overdue", title())
        assertTrue(manager.getViewFor(id).findViewById<TextView>(android.R.id.text2)!!.text.isNotEmpty())
    }

    /** With no Odoo connected, a placed Today widget still draws. */
    @Test
    fun theTodayWidgetDrawsWhenNotConnected() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.context = app
        SessionManager::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(LazyWidgetProvider::class.java, android.R.layout.two_line_list_item)
        assertEquals("Today", manager.getViewFor(id).findViewById<TextView>(android.R.id.text1)!!.text.toString())
    }
}
