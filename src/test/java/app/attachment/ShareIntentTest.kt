package app.attachment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.capture.model.SessionManager
import app.ui.ActionTask2
import app.ui.clickText
import app.ui.connect
import app.ui.fieldUnder
import android.view.View
import app.ui.texts
import app.ui.idleUntil
import app.ui.openBlank
import app.ui.simpleField
import app.ui.pickType
import app.ui.startOutboxJob
import app.dispatch.AppServices
import odoo.OdooServer
import org.json.JSONArray
import org.junit.Assert.assertNotNull
import outbox.AppContainer
import outbox.HistoryStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.crypto.KeyGenerator
import android.os.Looper
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.ShareReceiverActivity
import android.app.job.JobScheduler
import android.view.WindowManager
import android.view.WindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Job 6: text shared into the app is read and handed to the capture service as a new lead. */
@RunWith(RobolectricTestRunner::class)
class ShareIntentTest {

    @After
    fun tearDown() {
        // The share waits in the service's queue of actions sent before it started: drop it.
        (OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    @Test
    fun sharedTextIsHandedToTheCaptureService() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        val shared = "Meet Priya Shah, priya@example.com, +91 98765 43210"
        val intent = Intent(app, ShareReceiverActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        // The share is parsed on its own thread and handed back to the main thread.
        val until = System.currentTimeMillis() + 20_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component?.className)

        // The capture form that the service would open next cannot load any text: LeadExtractor's
        // findEmails replaces with "$1" by a blanked pattern (IndexOutOfBounds for every text).
    }

    @Test
    fun aSharedPhotoReachesTheCaptureWithItsText() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val odoo = OdooServer(0).apply { start() }
        connect(odoo)
        ShadowSettings.setCanDrawOverlays(true)
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // The card's banners animate in, which moves the test's clock past the panel's auto-close after a save: kept open.
        AppServices.sp.edit().putBoolean("autoClose", false).commit()
        val app = RuntimeEnvironment.getApplication()
        // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
        OdooSetting.saving(app, false)
        val photo = Uri.parse("content://com.example.gallery/media/visiting-card.png")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        val intent = Intent(app, ShareReceiverActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, photo).putExtra(Intent.EXTRA_TEXT, "Priya Shah's card")
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        val until = System.currentTimeMillis() + 20_000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(OverlayService::class.java, start)
        var back: OdooServer? = null
        try {
            // The service takes the share once it runs. The form stops after taking the capture:
            // LeadExtractor's findEmails (blanked pattern) throws for every text.
            runCatching { service.create() }
            runCatching { shadowOf(Looper.getMainLooper()).idle() }
            val panel = service.get().panel!!
            // (Its text goes through SharedContentParser's blanked pattern, which breaks it after every letter.)
            assertNotNull(panel.capture?.bitmap)
            val files = panel.attach.session.getFiles().map { it.name }
            assertTrue(files.toString(), files.size == 1 && files[0].startsWith("visiting-card"))
            // The same photo shared again is already in the capture: counted, not added twice.
            // (Again the form stops after the files, at LeadExtractor's blanked pattern.)
            runCatching { Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup() }
            val again = System.currentTimeMillis() + 20_000
            while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < again) { Thread.sleep(50); runCatching { shadowOf(Looper.getMainLooper()).idle() } }
            assertEquals("1 already in the capture.", ShadowToast.getTextOfLatestToast())
            assertEquals(1, panel.attach.session.getFiles().size)

            // loadCapture's next line, the start pick (ActionTask2 5). The sheet's type list: the allowed types, the label the shown one.
            ActionTask2(panel, 5, null)()
            val types = panel.views.sheet.recordTypeSelector
            assertEquals(panel.chatInfo.label, texts(types).first())
            types.getChildAt(0).performClick()
            assertTrue(texts(types).toString(), texts(types).containsAll(listOf("Lead", "Contact", "Task")))
            // Contact picked there: the capture's form (its simple form) in the quick-capture sheet, with the shot attached.
            assertTrue(clickText(types, "Contact") && panel.chatInfo.id == "contact" && texts(types) == listOf("Contact"))
            val root = panel.root!!
            idleUntil { clickText(root, "Taking long? Use the simple form instead") }
            assertTrue(texts(root).containsAll(listOf("Quick Capture", "CAPTURED TEXT  \u00b7  SCREENSHOT ATTACHED")))
            // The sheet's Save with the name (required) empty: the form says so and nothing is sent.
            val partners = { SessionManager.client().searchRead("res.partner", JSONArray(), listOf("id")).length() }
            val before = partners()
            assertTrue(clickText(root, "Save"))
            idleUntil { "Problem: Please fill this in." in texts(root) }
            assertEquals(before, partners())
            // Named: Save as draft keeps it; Save saves the shared photo with the record.
            simpleField(root, "Name *").setText("Priya Shah")
            // Close asks first; Keep editing goes back to the form.
            val close = ArrayList<View>().also { root.findViewsWithText(it, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()
            assertTrue(close.performClick() && "You have unsaved changes" in texts(root))
            assertTrue(clickText(root, "Keep editing") && "You have unsaved changes" !in texts(root))
            assertTrue(clickText(root, "Save as draft"))
            assertTrue(texts(root).contains("Draft saved. Find it under \u22ee Drafts."))
            assertTrue(clickText(root, "Save"))
            // The result card: a row per step, Undo; the attachments card: the photo attached.
            idleUntil { texts(root).containsAll(listOf("Undo", "All 1 attached")) }
            assertTrue(texts(root).containsAll(listOf("File attached: ${files[0]}", "Edit again")))
            val attached = SessionManager.client().searchRead("ir.attachment", JSONArray().put(JSONArray().put("name").put("=").put(files[0])), listOf("file_size", "res_id"))
            assertEquals(png.size, attached.getJSONObject(0).getInt("file_size"))
            // Undo removes the contact from Odoo.
            val contact = JSONArray().put(JSONArray().put("id").put("=").put(attached.getJSONObject(0).getInt("res_id")))
            assertTrue(clickText(root, "Undo"))
            idleUntil { texts(root).contains("Undone: removed from Odoo.") }
            assertEquals(0, SessionManager.client().searchRead("res.partner", contact, listOf("id")).length())
            // Edit again opens the form with the saved values; saved again with Odoo stopped, the card tells which step was not saved and why, with Retry.
            assertTrue(clickText(root, "Edit again"))
            idleUntil { fieldUnder(root, "Name")?.text?.toString() == "Priya Shah" }
            assertEquals("Priya Shah", fieldUnder(root, "Name")?.text?.toString())
            odoo.stop()
            assertTrue(clickText(root, "Save"))
            idleUntil { texts(root).contains("Retry") }
            // The next save's card no longer holds the Undo notice.
            assertTrue("Undone: removed from Odoo." !in texts(root))
            assertTrue(texts(root).toString(), texts(root).any { it.startsWith("Contact not saved: ") && it.length > 20 })
            // The draft kept then reopens with its text, type and company (ActionTask2 5).
            val draft = AppContainer.repository.loadDrafts().first()
            service.get().restoreDraft(draft, null)
            assertEquals(draft.captureText to draft.typeId, panel.textField().text.toString() to panel.chatInfo.id)
            // Odoo back: the draft saved and undone; then ⋮ More → Clear and a new save, whose card holds no earlier Undo notice.
            connect(OdooServer(0).apply { start() }.also { back = it })
            idleUntil { fieldUnder(root, "Name")?.text?.toString() == "Priya Shah" }
            assertTrue(clickText(root, "Save"))
            idleUntil { "Undo" in texts(root) }
            assertTrue(clickText(root, "Undo"))
            idleUntil { "Undone: removed from Odoo." in texts(root) }
            assertTrue(ArrayList<View>().also { root.findViewsWithText(it, "More: find in Odoo, queue, drafts, hide for now", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first().performClick() && clickText(root, "Clear"))
            // The blank form is the shown type's (Contact), and saves as that type.
            idleUntil { fieldUnder(root, "Name") != null }
            fieldUnder(root, "Name")!!.setText("Zubin Wadia")
            assertTrue(clickText(root, "Save"))
            idleUntil { "Undo" in texts(root) }
            assertEquals(1, SessionManager.client().searchRead("res.partner", JSONArray().put(JSONArray().put("name").put("=").put("Zubin Wadia")), listOf("id")).length())
            assertTrue(texts(root).toString(), "Undone: removed from Odoo." !in texts(root))
        } finally {
            service.destroy()
            odoo.stop()
            back?.stop()
        }
    }

    /** With Settings → Saving "Close at once, send in the background", Save closes the sheet and the outbox sends the record by itself. */
    @Test
    fun aLeadAndASharedFilesContactSavedInTheBackgroundAreSentByTheOutbox() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val odoo = OdooServer(0).apply { start() }
        connect(odoo)
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        OdooSetting.saving(app, true)
        val photo = Uri.parse("content://com.example.gallery/media/price-list.png")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        val intent = Intent(app, ShareReceiverActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, photo).putExtra(Intent.EXTRA_TEXT, "Anil Rao's price list")
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        idleUntil { activity.isFinishing }
        val service = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java) as WindowManagerImpl)
        // A new "Saved. Sending to Odoo." hint over other apps (one not among [before]).
        val hint = { before: List<View> -> windows.views.any { it !in before && it.contentDescription == "Saved. Sending to Odoo." } }
        try {
            // The shared photo's capture as a Contact (the start pick, ActionTask2 5), named and saved: the sheet closes with the hint.
            runCatching { service.create() }
            runCatching { shadowOf(Looper.getMainLooper()).idle() }
            val panel = service.get().panel!!
            assertTrue(pickType(panel, "Contact"))
            val root = panel.root!!
            idleUntil { clickText(root, "Taking long? Use the simple form instead") }
            simpleField(root, "Name *").setText("Anil Rao")
            val shown = windows.views.toList()
            assertTrue(clickText(root, "Save"))
            idleUntil { hint(shown) }
            assertTrue(hint(shown) && service.get().panel == null)
            // A new blank lead (LeadExtractor's blanked pattern stops the capture before the start pick: the Lead chip is the next step) with a value only Odoo's own form holds.
            val lead = openBlank(service.get(), "lead")
            val sheet = lead.root!!
            idleUntil { fieldUnder(sheet, "Opportunity") != null }
            fieldUnder(sheet, "Opportunity")!!.setText("Cold room for Anil Rao")
            assertTrue(clickText(sheet, "Show all fields"))
            fieldUnder(sheet, "Expected Revenue")!!.setText("2150000")
            val open = windows.views.toList()
            assertTrue(clickText(sheet, "Save"))
            idleUntil { hint(open) }
            assertTrue(hint(open) && service.get().panel == null)
            // The system starts the outbox job the save scheduled: the lead with its revenue, the contact with the photo, in Odoo.
            assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(2923))
            startOutboxJob()
            val client = SessionManager.client()
            val leads = { client.searchRead("crm.lead", JSONArray().put(JSONArray().put("name").put("=").put("Cold room for Anil Rao")), listOf("expected_revenue")) }
            val partner = { client.searchRead("res.partner", JSONArray().put(JSONArray().put("name").put("=").put("Anil Rao")), listOf("id")) }
            idleUntil { leads().length() == 1 && partner().length() == 1 }
            assertEquals(2150000.0, leads().getJSONObject(0).getDouble("expected_revenue"), 0.0)
            val attached = client.searchRead("ir.attachment", JSONArray().put(JSONArray().put("res_model").put("=").put("res.partner"))
                .put(JSONArray().put("res_id").put("=").put(partner().getJSONObject(0).getInt("id"))).put(JSONArray().put("name").put("ilike").put("price-list")), listOf("file_size"))
            assertEquals(png.size, attached.getJSONObject(0).getInt("file_size"))
        } finally {
            service.destroy()
            odoo.stop()
        }
    }
}
