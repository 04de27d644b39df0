package app.ui

import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: screen=settings lists the sections, and its search narrows them to what matches. */
@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {

    @Test
    fun settingsShowsSectionsAndSearchFilters() {
        val activity = startMain("screen" to "settings")
        val before = texts(activity.window.decorView)
        assertTrue(before.toString(), before.containsAll(listOf("Odoo account", "Daily use", "Smart helpers")))
        val root = activity.window.decorView
        val input = generateSequence(listOf(root)) { level -> level.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<EditText>().first { it.hint?.toString() == "Search settings" }
        input.setText("theme")
        shadowOf(Looper.getMainLooper()).idle()
        val after = texts(root)
        assertTrue(after.toString(), after.containsAll(listOf("1 found", "Theme")) && !after.contains("Daily use"))
    }
}
