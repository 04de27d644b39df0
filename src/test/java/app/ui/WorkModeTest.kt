package app.ui

import android.os.Looper
import app.activity.ActivityHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import outbox.HistoryStore
import javax.crypto.KeyGenerator

/** Home's work-mode chips: with two workspaces set up, a tap on the other one makes it the active one. */
@RunWith(RobolectricTestRunner::class)
class WorkModeTest {

    @Test
    fun chipSwitchesTheActiveWorkspace() {
        startMain()
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // Two workspaces as the set-up's "new workspace" builds them; the last one built is active.
        val repository = ActivityHolder.instance!!
        val sales = repository.buildShortcuts("Field sales", listOf("sales_rep"), true).first
        repository.buildShortcuts("Support desk", listOf("support"), true)
        val activity = startMain()
        val root = activity.window.decorView
        assertTrue(texts(root).toString(), texts(root).containsAll(listOf("Field sales", "Support desk")))

        assertTrue(clickText(root, "Field sales"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(sales.id, repository.config().activeId)
    }
}
