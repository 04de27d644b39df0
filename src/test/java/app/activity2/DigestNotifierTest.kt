package app.activity2

import android.app.AlarmManager
import app.dispatch.AppServices
import java.io.File
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.synoria.capture.OdooSetting
import com.synoria.capture.habit.DigestReceiver
import com.synoria.capture.ui.MainActivity
import app.capture.model.SessionManager
import app.util.AppContextHolder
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
import overlay.PanelScreen

/** Switching on the morning summary sets the digest alarm; the alarm posts today's numbers from Odoo. */
@RunWith(RobolectricTestRunner::class)
class DigestNotifierTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        odoo.start()
        // The app's context and connection are one per process: a new test process starts without them.
        AppContextHolder.context = RuntimeEnvironment.getApplication()
        SessionManager::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }
    @After fun stop() { odoo.stop() }

    @Test
    fun morningSummaryAlarmPostsTheDigest() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        OdooSetting.pointAt(app, odoo)
        // The signed-in session the app keeps from its connect screen.
        SessionManager.getReadyStore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home screen's Today panel reads the day from Odoo and keeps it.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (File(AppServices.lazyDir(), "today.json").exists()) break
            Thread.sleep(50)
        }
        activity.navigateTo(PanelScreen(1))
        shadowOf(Looper.getMainLooper()).idle()
        val label = find(activity.window.decorView, "Morning summary")!!
        toggle(label.parent as View)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(DigestReceiver::class.java.name, shadowOf(alarm.operation!!).savedIntent.component!!.className)
        alarm.operation!!.send()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (nm.allNotifications.isNotEmpty()) break
            Thread.sleep(50)
        }
        val posted = nm.allNotifications.map { shadowOf(it).contentTitle.toString() + ": " + shadowOf(it).contentText }
        assertTrue(posted.toString() + " today.json=" + File(AppServices.lazyDir(), "today.json").exists() + " key=" + AppServices.accountKey() + " extras=" + shadowOf(alarm.operation!!).savedIntent.extras?.keySet() + " " + shadowOf(alarm.operation!!).savedIntent.getStringExtra("kind"), posted.any { it.startsWith("Today's plan: ") && it.endsWith("overdue.") })
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun toggle(view: View): View? =
        if (view is android.widget.CompoundButton || (view.isClickable && view !is TextView)) view
        else (view.parent as? View)?.let { toggle(it) }
}
