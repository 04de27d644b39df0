package app.capture.model

import app.cache.MemoryCache
import app.shortcut.FormCache
import app.shortcut.ScreenCache
import app.ui.ActionDispatcher5
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Job 2: disconnecting forgets the connection and runs the registered wipes of local data (files and memory). */
@RunWith(RobolectricTestRunner::class)
class DisconnectTest {
    private val odoo = OdooServer(0)

    @Before fun start() { FreshSession.bind(); odoo.start(); OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo) }
    @After fun stop() = odoo.stop()

    @Test
    fun logoutForgetsTheKeyAndWipesTheSavePlans() {
        val filesDir = RuntimeEnvironment.getApplication().filesDir
        PlanStore(filesDir).savePlan("p1", null, linkedMapOf("main" to ChoiceValue()))
        // The drafts and the My day list live under the app's store folder (AppContainer.storageDir).
        val drafts = File(filesDir, "wpe/drafts/drafts.json").apply { parentFile!!.mkdirs(); writeText("[]") }
        val myDay = File(filesDir, "wpe/myday/myday_cache.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        assertTrue(SessionManager.isLoggedIn)
        // The lead form as the record form screen loads it: its catalog, field labels and view answer stay in memory.
        ActionDispatcher5(25, "crm.lead")()
        assertFalse(ScreenCache.cache.isEmpty() || FormCache.cache.isEmpty() || MemoryCache.entries.isEmpty())

        val result = SessionManager.getStore().logout()

        assertFalse(SessionManager.isLoggedIn)
        assertFalse(File(filesDir, "plans.json").exists())
        assertFalse(drafts.exists())
        assertFalse(myDay.exists())
        assertTrue(ScreenCache.cache.isEmpty() && FormCache.cache.isEmpty() && MemoryCache.entries.isEmpty())
        assertTrue(result.toString(), result.removed.map { it.toString() }.containsAll(listOf("API key", "connection settings", "save plans")))
    }
}
