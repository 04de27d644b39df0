package overlay

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import app.capture.model.FreshSession
import app.odoo.sync.ContextManager
import app.odoo.sync.DisplayMode
import app.ui.ActionTask2
import app.ui.clickText
import app.ui.findText
import app.ui.texts
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.NumberEntryActivity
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
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** Job 4: the context toolbar shows the Odoo records of the contact on screen, dials, opens WhatsApp and opens its settings. */
@RunWith(RobolectricTestRunner::class)
class ContextToolbarTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        FreshSession.bind()
        odoo.start()
        // The lookup state is one per process (set up by the first service start): this test's App gets it anew.
        ContextManager::class.java.getDeclaredField("initialised").apply { isAccessible = true }.set(ContextManager, false)
    }

    @After fun stop() = odoo.stop()

    private fun toolbar(): View? = WindowManagerGlobal.getInstance().let { wmg ->
        wmg.viewRootNames.map { wmg.getRootView(it) }.firstOrNull { it is ContextPanelView }
    }

    private fun waitFor(text: String): List<String> {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val shown = toolbar()?.let { texts(it) }.orEmpty()
            if (shown.any { it.contains(text) } || System.currentTimeMillis() > end) return shown
            Thread.sleep(100)
        }
    }

    @Test
    fun recordsOfTheContactOnScreenShowAndItsNumberIsDialled() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val app = RuntimeEnvironment.getApplication()
        OdooSetting.pointAt(app, odoo)
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // "Allow manual number entry" on (the records-panel settings' switch writes this store).
        ContextManager.settings.updateSettings { it.copy(manualEntry = true) }
        // The WhatsApp chat reader hands on the contact it read (AssistOverlay.autoRead's ScanFound).
        AssistOverlay.reportContact("+91 98250 22222", "Meera Joshi", "WhatsApp chat")
        val compact = waitFor("lead")
        assertTrue(compact.toString(), compact.contains("Meera Joshi"))

        // "More" opens the contact's actions and one card per record.
        clickText(toolbar()!!, "More")
        val expanded = waitFor("Kiran Traders: 500 units")
        assertTrue(expanded.toString(), expanded.contains("Kiran Traders: 500 units"))

        clickText(toolbar()!!, "Call")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:%2B919825022222", dial.dataString)

        clickText(toolbar()!!, "WhatsApp")
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://wa.me/919825022222", chat.dataString)

        // The card's "Enter number" opens the number sheet for this contact.
        clickText(toolbar()!!, "Enter number")
        val sheet = shadowOf(app).nextStartedActivity
        assertEquals(NumberEntryActivity::class.java.name, sheet.component?.className)
        assertEquals("Meera Joshi", sheet.getStringExtra("name"))

        // A capture ("+" held) shows the contact's records at the sheet's top ("Existing in Odoo", on by default).
        // (loadCapture stops at LeadExtractor's blanked pattern; the test goes on with its next line, ActionTask2 5.)
        val plus = { controller.get().panel?.close(); runCatching { controller.get().onPlusLongPressed() }
            ActionTask2(controller.get().panel!!, 5, null)(); shadowOf(Looper.getMainLooper()).idle(); texts(controller.get().panel!!.root!!) }
        val on = plus()
        assertTrue(on.toString(), on.contains("Leads · Kiran Traders: 500 units"))

        // The menu's "Toolbar settings" opens the records-panel settings in the capture panel.
        clickText(toolbar()!!, "⋯")
        waitFor("Toolbar settings")
        clickText(toolbar()!!, "Toolbar settings")
        shadowOf(Looper.getMainLooper()).idle()
        val settings = texts(controller.get().panel!!.root!!)
        assertTrue(settings.toString(), settings.contains(DisplayMode.MATCHES.description))
        // Its row "Existing in Odoo" turned off, the next capture shows none.
        assertTrue(clickText(controller.get().panel!!.root!!, "\"Existing in Odoo\" in the side rail pop-up"))
        val off = plus()
        assertTrue(off.toString(), off.none { "Kiran Traders" in it })

        controller.destroy()
    }
}
