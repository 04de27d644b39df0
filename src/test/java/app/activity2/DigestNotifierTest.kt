package app.activity2

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.ui.SettingsPage
import app.ui.clickText
import com.synoria.capture.OdooSetting
import com.synoria.capture.habit.DigestReceiver
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import overlay.PanelScreen

/**
 * Switching on the morning summary sets the digest alarm; the alarm posts today's numbers from Odoo.
 * The digest stores (AppServices) are one per process: the switches start off here, and the wait is
 * for this test's account's snapshot, not for a today.json an earlier test left.
 */
@RunWith(RobolectricTestRunner::class)
class DigestNotifierTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        odoo.start()
        FreshSession.bind()
    }
    @After fun stop() {
        odoo.stop()
        // The digest switches live in process-wide prefs: left on, later tests would get a digest alarm.
        DigestKind.entries.forEach { AppServices.notifySettings().setEnabled(it, false) }
    }

    @Test
    fun morningSummaryAlarmPostsTheDigest() {
        val app = RuntimeEnvironment.getApplication()
        val activity = signedInWithTodayRead()
        // Settings, searched for "Smart helpers": its row opens the helpers page (PanelScreen 1).
        activity.navigateTo(SettingsPage("smart helpers"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(activity.window.decorView, "Smart helpers"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.last() is PanelScreen)
        val label = find(activity.window.decorView, "Morning summary")!!
        toggle(label.parent as View)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val alarm = alarms.firstOrNull { a -> a.operation?.let { shadowOf(it).savedIntent.component?.className } == DigestReceiver::class.java.name }
        assertNotNull("no digest alarm among " + alarms.size, alarm)
        alarm!!.operation!!.send()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun posted() = nm.allNotifications.map { shadowOf(it).contentTitle.toString() + ": " + shadowOf(it).contentText }
        waitFor { posted().any { it.startsWith("Today's plan: ") } }
        assertTrue(posted().toString(), posted().any { it.matches(Regex("Today's plan: \\d+ due today, \\d+ overdue\\.")) })
    }

    @Test
    fun morningSummaryIsPostedWithQuietLeadsDueAtTheSameMinute() {
        val app = RuntimeEnvironment.getApplication()
        signedInWithTodayRead()
        // Quiet leads and the morning summary both fall due at the morning minute: one alarm for both.
        AppServices.notifySettings().setEnabled(DigestKind.STALE, true)
        AppServices.notifySettings().setEnabled(DigestKind.MORNING, true)
        DigestNotifier.scheduleFromNow(app)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val alarm = alarms.firstOrNull { a -> a.operation?.let { shadowOf(it).savedIntent.component?.className } == DigestReceiver::class.java.name }
        assertNotNull("no digest alarm among " + alarms.size, alarm)
        alarm!!.operation!!.send()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun posted() = nm.allNotifications.map { shadowOf(it).contentTitle.toString() }
        waitFor { posted().containsAll(listOf("Quiet leads", "Today's plan")) }
        assertTrue(posted().toString(), posted().containsAll(listOf("Quiet leads", "Today's plan")))
    }

    /** Idles the main looper while the app's background threads work, until [done] holds (10 s at most). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun toggle(view: View): View? =
        if (view is android.widget.CompoundButton || (view.isClickable && view !is TextView)) view
        else (view.parent as? View)?.let { toggle(it) }

    /** Signed in, all digests off, and the app started: the home screen's Today panel reads the day from Odoo and keeps it for this account. */
    private fun signedInWithTodayRead(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        OdooSetting.pointAt(app, odoo)
        // The signed-in session the app keeps from its connect screen.
        SessionManager.getReadyStore()
        AppServices.init(app)
        DigestKind.entries.forEach { AppServices.notifySettings().setEnabled(it, false) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { AppServices.accountKey().isNotEmpty() && AppServices.snapshotStore().load(AppServices.accountKey()) != null }
        return activity
    }
}
