package com.synoria.capture

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.capture.model.SessionManager
import app.ui.connect
import app.ui.startMain
import app.ui.waitUntil
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.json.JSONObject
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts App and the launcher activity the way Android does. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsAndMainActivityShowsTheHomeTiles() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Insights", "Call history", "Pending saves", "Quiet records")))
    }

    @Test
    fun theScreenExtraOpensItsPage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("screen", "help")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!texts(activity.window.decorView).contains("Call history"))
    }

    /**
     * A connected start warms the capture caches: the cached field definitions of each record type
     * the user may create are dropped (TaskDispatcher id 18).
     */
    @Test
    fun aConnectedStartDropsTheCachedFieldsOfTheRecordTypes() {
        val odoo = OdooServer(0)
        odoo.start()
        try {
            connect(odoo)
            val client = SessionManager.client()
            val cached = JSONObject()
            client.fieldsCache["project.task"] = cached
            val activity = startMain()
            waitUntil(activity, 20) { client.fieldsCache["project.task"] !== cached }
            assertNotSame(cached, client.fieldsCache["project.task"])
        } finally {
            odoo.stop()
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
