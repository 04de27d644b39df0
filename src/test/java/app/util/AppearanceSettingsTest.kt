package app.util

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.ui.SettingsSection
import app.ui.clickText
import app.ui.findText
import com.synoria.capture.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the contrast and text size chosen on the Theme page show on the screens drawn after it. */
@RunWith(RobolectricTestRunner::class)
class AppearanceSettingsTest {

    private val hint = "Compact fits more rows on a small screen. Buttons keep their size."

    @Test
    fun contrastAndTextSizeTakeEffect() {
        // The design store is one per process: bind it to this test's app, with nothing chosen yet.
        DesignSettings.prefs = null
        DesignSettings.Font.refresh()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("screen", "settings")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().navigateTo(SettingsSection(1))
        shadowOf(Looper.getMainLooper()).idle()
        val before = findText(controller.get().window.decorView, hint) as TextView
        assertEquals(0x993C3C43.toInt(), before.currentTextColor)

        // "Increased" contrast: the page is drawn again with the stronger secondary text.
        assertTrue(clickText(controller.get().window.decorView, "Increased"))
        shadowOf(Looper.getMainLooper()).idle()
        val contrast = findText(controller.get().window.decorView, hint) as TextView
        assertEquals(0xE63C3C43.toInt(), contrast.currentTextColor)

        // Text size Default -> Large (1.15x the phone's font scale).
        assertTrue(clickText(controller.get().window.decorView, "Default"))
        shadowOf(Looper.getMainLooper()).idle()
        val large = findText(controller.get().window.decorView, hint) as TextView
        assertEquals(before.textSize * 1.15f, large.textSize, 0.5f)

        DesignSettings.prefs = null
        DesignSettings.Font.refresh()
    }
}
