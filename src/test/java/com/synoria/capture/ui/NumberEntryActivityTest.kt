package com.synoria.capture.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.odoo.sync.CallType
import app.capture.model.SessionManager
import app.util.AppContextHolder
import app.odoo.sync.ContextManager
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7: a number typed into the number dialog is looked up in Odoo, as the overlay's lookup does. */
@RunWith(RobolectricTestRunner::class)
class NumberEntryActivityTest {
    private val odoo = OdooServer(0)

    @Before fun start() { odoo.start() }
    @After fun stop() { odoo.stop() }

    @Test
    fun aTypedNumberIsLookedUpInOdoo() {
        val app = RuntimeEnvironment.getApplication()
        // The app context and the connection store are one per process; Robolectric starts a fresh App per test.
        AppContextHolder.context = app
        SessionManager::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        OdooSetting.pointAt(app, odoo)
        // The overlay panel sets the lookup up before the dialog can report to it.
        ContextManager.init(app)
        val intent = Intent(app, NumberEntryActivity::class.java).putExtra("name", "Kiran")
        val activity = Robolectric.buildActivity(NumberEntryActivity::class.java, intent).setup().get()
        activity.field.setText("+91 98250 11111")
        click(activity.window.decorView, "Find")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        val deadline = System.currentTimeMillis() + 15_000
        while (ContextManager.state.phase == CallType.LOADING && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val state = ContextManager.state
        assertEquals(state.toString(), CallType.READY, state.phase)
        assertTrue(state.toString(), state.snapshot!!.partners.any { it.title == "Kiran Traders" })
    }

    private fun click(view: View, text: String): Boolean {
        if (view is TextView && view.text.toString() == text) {
            var v: View? = view
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            return (v ?: view).performClick()
        }
        return view is ViewGroup && (0 until view.childCount).any { click(view.getChildAt(it), text) }
    }
}
