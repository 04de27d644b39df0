package app.calls

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.synoria.capture.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import outbox.HistoryStore
import javax.crypto.KeyGenerator

/** The home screen's "Call history" tile lists the phone's calls from the call log. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {

    @Test
    fun callHistoryListsTheCallLog() {
        val app = RuntimeEnvironment.getApplication()
        // The phone's key hardware stand-in: the call settings are stored encrypted.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        // The call log as the phone's provider answers the app's query.
        val now = System.currentTimeMillis()
        CallLogProvider.rows = listOf(arrayOf(1L, "+919825033333", CallLog.Calls.MISSED_TYPE, now - 120_000L, 0, CallLog.Calls.PRESENTATION_ALLOWED, "Dev Mehta", null))
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The settings' Calls switch.
        CallOverlayManager.getServices(activity).settings.saveSettings { it.copy(enabled = true) }
        idle()
        find(activity.window.decorView, "Call history")!!.performClick()
        var shown = emptyList<String>()
        for (i in 0 until 100) {
            idle()
            shown = texts(activity.window.decorView)
            if (shown.contains("Dev Mehta")) break
            Thread.sleep(50)
        }
        assertTrue(shown.toString(), shown.contains("Dev Mehta"))
        assertTrue(shown.toString(), shown.any { it.contains("Missed") })
    }

    /** The phone's call log provider, holding [rows]. */
    class CallLogProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object { var rows = emptyList<Array<Any?>>() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view.takeIf { it.isClickable } ?: clickableParent(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun clickableParent(view: View): View? {
        var v: Any? = view
        while (v is View) { if (v.isClickable) return v; v = v.parent }
        return null
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
