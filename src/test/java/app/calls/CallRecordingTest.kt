package app.calls

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import app.toggles.AttachmentListener
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

/** A picked call recording is read, checked and handed to the capture service. */
@RunWith(RobolectricTestRunner::class)
class CallRecordingTest {

    @Test
    fun aPickedRecordingOpensTheRecordingCapture() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.setupContentProvider(RecordingProvider::class.java, "recordings.test")
        val uri = Uri.parse("content://recordings.test/call.m4a")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(4096) { (it % 251).toByte() }))
        // The integrations page's "Allow call-recording audio" switch, and Display over other apps.
        AttachmentListener(29).invoke(true)
        ShadowSettings.setCanDrawOverlays(true)
        var done = false
        SimSupport.shareRecording(activity, Intent().setData(uri)) { done = true }
        var started: Intent? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity.application).nextStartedService
            if (started != null || done) break
            Thread.sleep(50)
        }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(OverlayService::class.java.name, started?.component?.className)
    }

    /** The file picker's provider, serving one short audio file. */
    class RecordingProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>("call.m4a", 4096L)) }
        override fun getType(uri: Uri) = "audio/mp4"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
