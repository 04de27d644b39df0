package overlay

import android.os.Looper
import app.capture.model.FreshSession
import app.ui.SettingsPage
import app.ui.clickText
import app.ui.startMain
import app.ui.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job: Settings > Smart helpers > Edit my replies lists each reply with the languages it is written in. */
@RunWith(RobolectricTestRunner::class)
class RepliesPanelTest {

    @Test
    fun repliesShowTheirLanguages() {
        FreshSession.bind()
        val activity = startMain()
        activity.navigateTo(SettingsPage("smart helpers"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(activity.window.decorView, "Smart helpers"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(activity.window.decorView, "Edit my replies"))
        shadowOf(Looper.getMainLooper()).idle()
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Thanks, I will call you tomorrow", "en · hi · gu")))
    }
}
