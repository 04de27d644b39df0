package app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.form.AppSettings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The star of an app on the Apps settings page pins it to the launcher; a second tap unpins it. */
@RunWith(RobolectricTestRunner::class)
class AppsPinTest {

    @Test
    fun starPinsAndUnpinsAnApp() {
        // Settings > Smart helpers > More > Apps.
        val activity = startMain("screen" to "settings_group", "text" to "smart")
        assertTrue(clickText(activity.window.decorView, "More"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(activity.window.decorView).toString(), clickText(activity.window.decorView, "Apps"))
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val star = byDescription(root) { it.startsWith("Pin ") }
        assertNotNull(texts(root).toString(), star)
        val label = star!!.contentDescription.toString().removePrefix("Pin ")
        val pinnedBefore = AppSettings.settings.launcher.pinned

        star.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pinned = AppSettings.settings.launcher.pinned
        assertTrue("$pinnedBefore -> $pinned", pinned.size == pinnedBefore.size + 1)
        // The page is drawn again with the filled star, which now unpins.
        val unpin = byDescription(activity.window.decorView) { it == "Unpin $label" }
        assertNotNull(unpin)

        unpin!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppSettings.settings.launcher.pinned == pinnedBefore)
        assertFalse(byDescription(activity.window.decorView) { it == "Unpin $label" } != null)
    }

    private fun byDescription(view: View, match: (String) -> Boolean): View? = when {
        view.contentDescription?.let { match(it.toString()) } == true -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { byDescription(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }
}
