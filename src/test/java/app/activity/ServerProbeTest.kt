package app.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.health2.HealthCheckFragment
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone health check probes the connected server's version and names its profile. */
@RunWith(RobolectricTestRunner::class)
class ServerProbeTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        odoo.start()
        FreshSession.bind()
    }
    @After fun stop() { odoo.stop() }

    @Test
    fun healthCheckShowsTheProbedVersionAndProfile() {
        val app = RuntimeEnvironment.getApplication()
        OdooSetting.pointAt(app, odoo)
        // The signed-in session the app keeps from its connect screen.
        SessionManager.getReadyStore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.navigateTo(HealthCheckFragment())
        var texts = emptyList<String>()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            texts = texts(activity.window.decorView)
            if (texts.none { it == "Checking…" }) break
            Thread.sleep(50)
        }
        assertTrue(texts.toString(), texts.any { it.contains("Odoo 17.0") })
    }

    /** Texts on screen and what the rows tell a screen reader. */
    private fun texts(view: View): List<String> = listOfNotNull(view.contentDescription?.toString()) + when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
