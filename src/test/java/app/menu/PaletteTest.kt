package app.menu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.ui.clickText
import app.ui.connect
import app.ui.startMain
import app.ui.texts
import odoo.OdooServer
import org.junit.After
import com.synoria.capture.service.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Screen=palette opens the command palette with its commands; a typed "/" turns it to the Odoo apps. */
@RunWith(RobolectricTestRunner::class)
class PaletteTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() {
        (OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        odoo.stop()
    }

    @Test
    fun paletteListsCommandsAndNarrowsToTheTypedOnes() {
        connect(odoo)
        val activity = startMain("screen" to "palette")
        val root = activity.window.decorView
        val before = texts(root)
        assertTrue(before.toString(), before.containsAll(listOf("Create", "New lead", "New contact", "Settings", "Help & guide")))
        val input = edits(root).first()
        // A leading "/" picks the Apps view (SearchMatcher.parseQuery); typed words are left out, as the
        // ranking's text cleanup is hidden in this code.
        input.setText("/")
        shadowOf(Looper.getMainLooper()).idle()
        val after = texts(root)
        assertTrue(after.toString(), after.containsAll(listOf("CRM", "Pipeline", "Contacts")) && !after.contains("Blank form") && !after.contains("Settings"))
    }

    /** "New contact" in the palette opens the contact form over other apps, starting its service. */
    @Test
    fun newContactStartsTheCaptureService() {
        connect(odoo)
        val activity = startMain("screen" to "palette")
        assertTrue(clickText(activity.window.decorView, "New contact"))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(OverlayService::class.java.name, started?.component?.className)
        assertEquals(1, (OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>).size)
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
