package app.sorting

import app.capture.model.FreshSession
import app.settings2.CaptureHub
import app.ui.SetupScreen
import app.ui.SetupStep
import app.ui.startMain
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The set-up wizard's role step reads the user's Odoo apps and groups and proposes the matching role. */
@RunWith(RobolectricTestRunner::class)
class RoleSuggestionSetupTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() { odoo.stop() }

    @Test
    fun roleStepSuggestsTheSalesManagerSetupFromTheOdooGroups() {
        FreshSession.bind()
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        val activity = startMain()
        // The step starts the read of the Odoo workspace when none is kept yet. The host builds a
        // page and then refreshes it on show, so that read answers a role view no longer shown:
        // the suggestion appears once the step is shown again with the workspace read.
        activity.navigateTo(SetupScreen(SetupStep.ROLE))
        waitUntil(activity, 20) { CaptureHub.version() != null }
        assertNotNull("the workspace was not read", CaptureHub.version())
        activity.navigateTo(SetupScreen(SetupStep.ROLE))
        // The seeded user has CRM installed and is in the sales administrator group.
        val texts = waitUntil(activity, 10) { t -> t.any { it.startsWith("It looks like you work in") } }
        assertTrue(texts.toString(), "It looks like you work in Sales (as a manager) - use the Sales manager setup?" in texts)
        assertTrue(texts.toString(), "Your Odoo user is in the Sales (as a manager) group." in texts)
    }
}
