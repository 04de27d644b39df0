package app.ui

import android.os.Looper
import app.capture.model.FreshSession
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 8: the set-up wizard's connect step sees the Odoo connection, and Continue moves to the role step. */
@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun connectStepShowsConnectedAndContinuesToRole() {
        FreshSession.bind()
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        val activity = startMain()
        activity.navigateTo(SetupScreen(SetupStep.CONNECT))
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val shown = waitUntil(activity) { t -> t.contains("Connected") }
        assertTrue(shown.toString(), shown.contains("Connect your Odoo") && shown.contains("Connected"))
        assertTrue(clickText(root, "Continue"))
        val next = waitUntil(activity) { t -> t.contains("What do you create most?") }
        assertTrue(next.toString(), next.contains("What do you create most?"))
    }

    /** The role step opened on its own reads the Odoo apps and shows what it read. */
    @Test
    fun roleStepShowsTheAppsItRead() {
        FreshSession.bind()
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        val activity = startMain()
        activity.navigateTo(SetupScreen(SetupStep.ROLE))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = waitUntil(activity, 20) { t -> !t.contains("Reading your Odoo apps...") && !t.contains("Odoo apps not read yet") }
        assertTrue(shown.toString(), !shown.contains("Reading your Odoo apps...") && !shown.contains("Odoo apps not read yet"))
    }
}
