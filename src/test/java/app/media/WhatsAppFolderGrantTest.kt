package app.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.content.ClipData
import android.os.Looper
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.provider.DocumentsContract
import android.view.View
import android.view.View.MeasureSpec
import app.capture.model.FileTypes
import app.capture.model.OdooModels
import app.ui.clickText
import app.ui.connect
import app.ui.texts
import app.ui.saveContactAttachments
import app.ui.idleUntil
import odoo.OdooServer
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import app.capture.model.FreshSession
import com.synoria.capture.OdooSetting
import com.synoria.capture.service.OverlayService
import org.robolectric.shadows.ShadowSettings
import outbox.HistoryStore
import java.time.Duration
import javax.crypto.KeyGenerator
import com.synoria.capture.attach.ui.AttachPickActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7: the WhatsApp media folder the user picks is granted and kept as the WhatsApp source. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppFolderGrantTest {

    @Test
    fun pickedWhatsAppFolderIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, AttachPickActivity::class.java).putExtra("mode", "whatsapp")
        val activity = Robolectric.buildActivity(AttachPickActivity::class.java, intent).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)

        // The system folder picker answers with the tree the user chose.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        val status = chatSettings?.status
        assertTrue(status?.message, status?.flag == true)
        val entry = AttachVault.store.entries.single { it.kind == MediaSource.WHATSAPP }
        assertEquals(tree.toString(), entry.uri)
    }

    @Test
    fun pickedFilesJoinTheOpenCapture() {
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        FreshSession.bind()
        ShadowSettings.setCanDrawOverlays(true)
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(OverlayService::class.java).create()
        try {
            val panel = service.get().panelOrNew()
            // The sheet's attachments card: its Add files opens the attach picker.
            val root = panel.views.root
            assertTrue(clickText(root, "Add files"))
            val open = shadowOf(app).nextStartedActivity
            assertEquals(AttachPickActivity::class.java.name, open.component?.className)
            val activity = Robolectric.buildActivity(AttachPickActivity::class.java, open).setup().get()
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)

            // The system picker answers with a photo and a PDF.
            val photo = Uri.parse("content://com.android.providers.downloads.documents/document/visiting-card.jpg")
            val pdf = Uri.parse("content://com.android.providers.downloads.documents/document/price-list.pdf")
            val picked = Intent().apply {
                clipData = ClipData.newRawUri("", photo).apply { addItem(ClipData.Item(pdf)) }
            }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
            shadowOf(Looper.getMainLooper()).idle()

            assertTrue(activity.isFinishing)
            assertEquals(listOf("visiting-card.jpg", "price-list.pdf"), panel.attach.session.getFiles().map { it.name })
            // The card lists them.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(texts(root).toString(), texts(root).containsAll(listOf("Attachments", "visiting-card.jpg", "price-list.pdf")))
        } finally {
            database = null
            service.destroy()
        }
    }

    @Test
    fun aChosenFolderIsListedAndTheTickedFilesAreSavedWithTheRecord() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val odoo = OdooServer(0).apply { start() }
        connect(odoo)
        ShadowSettings.setCanDrawOverlays(true)
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val app = RuntimeEnvironment.getApplication()
        // Settings → Saving: "Stay open until Odoo answers", so the save shows the result card.
        OdooSetting.saving(app, false)
        // The folder the user chooses holds a photo and a PDF: the storage provider lists it, Android reads its files.
        val folder = "primary:Documents/Cards"
        val tree = DocumentsContract.buildTreeDocumentUri(STORAGE, folder)
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val files = mapOf("visiting-card.jpg" to jpeg, "price-list.pdf" to "%PDF-1.4\n%%EOF\n".toByteArray())
        // And an older quote, from 40 days ago.
        val old = "old-quote.pdf" to "%PDF-1.4\n%old\n%%EOF\n".toByteArray()
        (files + old).forEach { (name, bytes) ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, "$folder/$name")) { ByteArrayInputStream(bytes) }
        }
        ShadowContentResolver.registerProviderInternal(STORAGE, object : ContentProvider() {
            override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = MatrixCursor(columns).apply {
                (files + old).forEach { (name, bytes) -> addRow(arrayOf("$folder/$name", name, FileTypes.mimeTypeFor(name), bytes.size,
                    System.currentTimeMillis() - if (name == old.first) Duration.ofDays(40).toMillis() else 0)) }
            }
            override fun onCreate() = true
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
        })
        val service = Robolectric.buildService(OverlayService::class.java).create()
        try {
            val panel = service.get().panelOrNew()
            // The capture's form: the Contact chip, then its simple form.
            panel.onChipClicked(OdooModels.findModel("contact"))
            val root = panel.root!!
            idleUntil { clickText(root, "Taking long? Use the simple form instead") }
            // The capture's file source opens the file picker (SessionAction 3 marks it active); no folder is kept yet.
            panel.attach.active = true
            panel.attach.showPicker()
            assertTrue(clickText(panel.attach.picker, "Choose another folder"))
            val open = shadowOf(app).nextStartedActivity
            assertEquals("folder", open.getStringExtra("mode"))
            val activity = Robolectric.buildActivity(AttachPickActivity::class.java, open).setup().get()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Folder chosen.", ShadowToast.getTextOfLatestToast())

            // The picker lists the folder's files with the type chips; the two ticked files join the capture.
            val picker = panel.attach.picker
            val rows = files.map { (name, bytes) -> "$name · ${humanSize(bytes.size.toLong())}" }
            idleUntil { laidOut(picker); texts(picker).containsAll(rows) }
            assertTrue(texts(picker).toString(), texts(picker).containsAll(rows + listOf("Photos", "Documents")))
            // The time range chips filter the list: the old quote shows for "All time" only.
            val oldRow = "${old.first} · ${humanSize(old.second.size.toLong())}"
            assertTrue(clickText(picker, "All time"))
            assertTrue(texts(laidOut(picker)).containsAll(rows + oldRow))
            assertTrue(clickText(picker, "Last 7 days"))
            assertTrue(texts(laidOut(picker)).containsAll(rows) && oldRow !in texts(picker))
            rows.forEach { assertTrue(clickText(laidOut(picker), it)) }
            assertTrue(clickText(laidOut(picker), "Add 2 files"))
            assertEquals("2 files added.", ShadowToast.getTextOfLatestToast())
            assertEquals(files.keys, panel.attach.session.getFiles().map { it.name }.toSet())

            // The contact's name, then the sheet's Save (the capture's save review, off): the record and its two attachments.
            val attached = saveContactAttachments(root, "Priya Shah", listOf("name", "file_size"))
            assertEquals(files.mapValues { it.value.size }, (0 until attached.length()).associate { attached.getJSONObject(it).let { a -> a.getString("name") to a.getInt("file_size") } })
        } finally {
            database = null
            service.destroy()
            odoo.stop()
        }
    }

    private fun laidOut(view: View) = view.apply {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private companion object { const val STORAGE = "com.android.externalstorage.documents" }
}
