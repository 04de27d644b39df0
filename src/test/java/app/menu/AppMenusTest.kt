package app.menu

import app.capture.model.SessionManager
import app.company.CompanyRefresher
import app.ui.clickText
import app.ui.connect
import app.ui.startMain
import app.ui.texts
import app.ui.waitUntil
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Screen=apps reads the Odoo's apps from its menus, and an app opens its menu in Odoo. */
@RunWith(RobolectricTestRunner::class)
class AppMenusTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun appsPageShowsTheAppsReadFromOdoosMenus() {
        connect(odoo)
        // The navigation store (the apps read before) is one per process: made again for this App.
        app.form.AppSettings.tracker = null
        // The account's companies are read first, as after the connect screen: the stored menus are
        // tagged with the selected company, which must not change between storing and reading them.
        SessionManager.getReadyStore()
        // A key read while the store was still logging in stays null for a second (CompanyRefresher.cacheKey).
        CompanyRefresher.cachedKey = null
        CompanyRefresher.fetchCompanies().getOrThrow()
        val activity = startMain("screen" to "apps")
        val texts = waitUntil(activity, 20) { t -> t.any { it.contains("apps from your Odoo") || it.contains("Could not") } }
        // The Odoo's installed apps replace the standard list: Recruitment is installed there, Invoicing is not.
        assertTrue(texts.toString(), texts.any { it.contains(" apps from your Odoo, read ") } && texts.contains("Recruitment") && !texts.contains("Invoicing"))
        assertTrue(clickText(activity.window.decorView, "CRM"))
        val opened = shadowOf(activity).nextStartedActivity
        // The app's root menu with its window action (menu 1, action 1 in the stand-in).
        assertEquals(odoo.url() + "/web#menu_id=1&action=1", opened?.dataString)
    }
}
