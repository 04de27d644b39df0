package app.capture.model

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ui.OdooAccountPage
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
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

/**
 * Job 1: the account page reports who is connected. connectWithApiKey itself cannot run here: the
 * URL pattern of OdooAddress.normalize is a blanked literal, so every typed address is refused;
 * the connection is the one it would save (OdooSetting.pointAt).
 */
@RunWith(RobolectricTestRunner::class)
class ConnectedAccountTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun theAccountPageShowsWhoIsConnectedAndTestConnectionReachesOdoo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateTo(OdooAccountPage())
        shadowOf(Looper.getMainLooper()).idle()
        views(activity.window.decorView).first { it.text.toString() == "Test connection" }.performClick()

        val until = System.currentTimeMillis() + 15_000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = views(activity.window.decorView).map { it.text.toString() }
            if (shown.any { it.startsWith("Connected as Asha Patel to") }) break
            Thread.sleep(100)
        }
        assertTrue(shown.toString(), "Connected as Asha Patel (db ${OdooServer.DB})" in shown)
        assertTrue(shown.toString(), shown.any { it.startsWith("Connected as Asha Patel to ${OdooServer.DB}") })
    }

    /** The API-key connect with no address asks for the Odoo address in the app's words. */
    @Test
    fun anEmptyAddressAsksForTheOdooAddress() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateTo(OdooAccountPage())
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        views(root).first { it is EditText && it.hint?.toString() == "https://yourcompany.odoo.com" }.setText("")
        views(root).first { it.text.toString() == "Use an API key instead" }.performClick()
        views(root).first { it.text.toString() == "Use API key" }.performClick()
        val until = System.currentTimeMillis() + 15_000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = views(root).map { it.text.toString() }
            if (shown.any { it.startsWith("Enter the web address of your Odoo") || it.startsWith("Something unexpected") }) break
            Thread.sleep(100)
        }
        assertTrue(shown.toString(), shown.any { it.startsWith("Enter the web address of your Odoo") })
    }

    private fun views(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> emptyList()
    }
}
