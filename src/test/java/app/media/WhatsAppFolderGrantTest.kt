package app.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.content.ClipData
import android.os.Looper
import app.capture.model.FreshSession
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
            // The capture's "attach files" opens the attach picker.
            panel.attach.openFilePicker("files")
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
        } finally {
            database = null
            service.destroy()
        }
    }
}
