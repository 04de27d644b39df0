package app.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.capture.model.SessionManager
import app.ui.clickText
import app.ui.connect
import app.ui.startMain
import app.ui.waitUntil
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Daily brief (Insights > Daily brief): a "Do first" row opens its record in Odoo. */
@RunWith(RobolectricTestRunner::class)
class DailyBriefTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun doFirstRowOpensItsRecordInOdoo() {
        connect(odoo)
        SessionManager.getReadyStore()
        val activity = startMain()
        assertTrue(clickText(activity.window.decorView, "Insights"))
        waitUntil(activity, 20) { t -> t.any { it.startsWith("Updated ") } }
        assertTrue(clickText(activity.window.decorView, "Daily brief"))
        val texts = waitUntil(activity, 20) { t -> "Do first" in t && t.any { it.contains("Call back with price") } }
        val row = byDescription(activity.window.decorView) { it.endsWith("Opens in Odoo.") }
        assertNotNull(texts.toString(), row)

        row!!.performClick()
        var started: Intent? = null
        val until = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity
        }
        // The seeded activity is on lead 1.
        val url = started?.dataString.orEmpty()
        assertTrue(url, started?.action == Intent.ACTION_VIEW && url.startsWith(odoo.url()) && url.contains("crm.lead") && url.contains("1"))
    }

    private fun byDescription(view: View, match: (String) -> Boolean): View? = when {
        view.contentDescription?.let { match(it.toString()) } == true -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { byDescription(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }
}
