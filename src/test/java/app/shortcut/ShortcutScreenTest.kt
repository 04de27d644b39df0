package app.shortcut

import android.os.Looper
import app.capture.model.FreshSession
import app.settings2.CaptureHub
import app.ui.clickText
import app.ui.startMain
import javax.crypto.KeyGenerator
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import outbox.HistoryStore

/** Job: a shortcut is edited from Home > More > Edit shortcuts; Duplicate saves a copy of it. */
@RunWith(RobolectricTestRunner::class)
class ShortcutScreenTest {

    @Test
    fun duplicateSavesACopyOfTheShortcut() {
        FreshSession.bind()
        val activity = startMain()
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        assertTrue(clickText(activity.window.decorView, "More"))
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title.toString() == "Edit shortcuts" }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(activity.window.decorView, "New lead"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.last().javaClass.toString(), activity.screenStack.last() is ShortcutScreen)
        assertTrue(clickText(activity.window.decorView, "Duplicate"))
        shadowOf(Looper.getMainLooper()).idle()
        val labels = CaptureHub.session.preset.shortcuts.map { it.label }
        assertTrue(labels.toString(), labels.contains("New lead (copy)"))
    }
}
