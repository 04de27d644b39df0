package app.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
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
        val status = pendingPick?.status
        assertTrue(status?.message, status?.flag == true)
        val entry = AttachVault.store.entries.single { it.kind == MediaSource.WHATSAPP }
        assertEquals(tree.toString(), entry.uri)
    }
}
