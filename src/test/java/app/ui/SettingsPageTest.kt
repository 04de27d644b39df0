package app.ui

import android.os.Looper
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.form.AppSettings
import app.form.SettingsData
import app.util.AiSettings
import org.junit.Assert.assertEquals
import outbox.HistoryStore
import javax.crypto.KeyGenerator
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import odoo.OdooServer
import overlay.PanelScreen

/** Job 9: screen=settings lists the sections, and its search narrows them to what matches. */
@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {

    @Test
    fun settingsShowsSectionsAndSearchFilters() {
        val activity = startMain("screen" to "settings")
        val before = texts(activity.window.decorView)
        assertTrue(before.toString(), before.containsAll(listOf("Odoo account", "Daily use", "Smart helpers")))
        // The footer names the manifest's version.
        assertTrue(before.toString(), before.contains("Odoo Quick Capture 1.0"))
        val root = activity.window.decorView
        val input = generateSequence(listOf(root)) { level -> level.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<EditText>().first { it.hint?.toString() == "Search settings" }
        input.setText("theme")
        shadowOf(Looper.getMainLooper()).idle()
        val after = texts(root)
        assertTrue(after.toString(), after.containsAll(listOf("1 found", "Theme")) && !after.contains("Daily use"))
    }

    /** A row, found by the settings search or listed in its group, opens its own page. */
    @Test
    fun eachSettingsRowOpensItsPage() {
        val rows = listOf("Odoo account" to OdooAccountPage::class, "Theme" to SettingsSection::class,
            "Phone checks" to SettingsSection::class, "Smart helpers" to PanelScreen::class,
            "Extra record types" to TabScreen::class, "Selected text" to SetupGuidePage::class,
            "Export history" to ExportPage::class)
        for ((row, page) in rows) {
            // Searched in lower case, so the search field's own text is not the row's title.
            val activity = startMain("screen" to "settings", "text" to row.lowercase())
            assertTrue(row, clickText(activity.window.decorView, row))
            shadowOf(Looper.getMainLooper()).idle()
            val top = activity.screenStack.last()
            assertTrue("$row opened ${top.javaClass}", page.isInstance(top) && top.title == row)
        }
        // A group's row ("settings_group" account: Odoo account, My role ...) opens the same page, not the search.
        val group = startMain("screen" to "settings_group", "text" to "account")
        assertTrue(clickText(group.window.decorView, "Odoo account"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(group.screenStack.last().title, group.screenStack.last() is OdooAccountPage)
        // "Paste Odoo link" opens the account page that fills in the copied address.
        val link = startMain("screen" to "settings", "text" to "paste odoo link")
        assertTrue(clickText(link.window.decorView, "Paste Odoo link"))
        shadowOf(Looper.getMainLooper()).idle()
        val account = link.screenStack.last()
        assertTrue(account.title, account is OdooAccountPage && account.autoFill)
    }

    /** The AI page's switch turns AI reading on, and Save keeps the key (encrypted) and the model. */
    @Test
    fun aiPageSavesItsSettings() {
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val activity = startMain("screen" to "settings", "text" to "AI help")
        val root = activity.window.decorView
        assertTrue(clickText(root, "AI help (optional)"))
        shadowOf(Looper.getMainLooper()).idle()
        toggle(findText(root, "AI reading")!!)!!.performClick()
        edits(root).first { it.hint?.toString() == "API key" }.setText("sk-test-1")
        edits(root).first { it.hint?.toString() == "Model" }.setText("claude-test")
        assertTrue(clickText(root, "Save"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AiSettings.isAiEnabled)
        assertEquals("sk-test-1", AiSettings.apiKey)
        assertEquals("claude-test", AiSettings.getPref("aiModel"))
    }

    /** The backup page copies the settings as text, and a pasted copy restores them. */
    @Test
    fun backupPageCopiesAndRestoresTheSettings() {
        // The settings store is one per process: bound to this test's App.
        AppSettings::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        val activity = startMain("screen" to "settings", "text" to "back up settings")
        val root = activity.window.decorView
        assertTrue(clickText(root, "Back up settings"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(root, "Copy settings"))
        val copied = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("oqc.settings"))
        AppSettings.updateSettings { (it as SettingsData).copy(timeoutMs = 45000) }
        edits(root).first { it.hint?.toString() == "Paste the settings here" }.setText(copied)
        assertTrue(clickText(root, "Restore"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root).toString(), texts(root).contains("Settings restored."))
        assertEquals(20000, AppSettings.settings.timeoutMs)
    }

    /** Extra record types' Example fills in a definition; once added, its Remove takes the type away again. */
    @Test
    fun recordTypesAddAndRemove() {
        // The settings store is one per process: bound to this test's App.
        AppSettings::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        val activity = startMain("screen" to "settings", "text" to "extra record types")
        val root = activity.window.decorView
        assertTrue(clickText(root, "Extra record types"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(root, "Example"))
        assertTrue(edits(root).first { it.hint?.toString() == "Paste the definition" }.text.contains("x_site.visit"))
        // Once added, the page closes; opened again, it lists the new type.
        assertTrue(clickText(root, "Check & add"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(root, "Extra record types"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root).toString(), texts(root).contains("Site visit"))
        assertTrue(clickText(root, "Remove"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root).toString(), !texts(root).contains("Site visit") && AppSettings.settings.customModels.isEmpty())
    }

    /** Phone checks > Speed times five calls to Odoo and rates their median (below 300 ms fast, 800 good, 2000 slow). */
    @Test
    fun speedCheckRatesOdoosAnswers() {
        val odoo = OdooServer(0).apply { start() }
        try {
            connect(odoo)
            val activity = startMain("screen" to "settings", "text" to "phone checks")
            val root = activity.window.decorView
            assertTrue(clickText(root, "Phone checks"))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(clickText(root, "Speed"))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(clickText(root, "Run the check"))
            val texts = waitUntil(activity) { t -> t.contains("Run it again") }
            val headline = texts.firstNotNullOfOrNull { Regex("(.+) - (\\d+) ms typical").matchEntire(it) }
            assertTrue(texts.toString(), headline != null && texts.contains("Typical (median of 5)"))
            val median = headline!!.groupValues[2].toLong()
            val rating = if (median < 300) "Fast" else if (median < 800) "Good" else if (median < 2000) "Slow" else "Very slow"
            assertEquals(texts.toString(), rating, headline.groupValues[1])
        } finally {
            odoo.stop()
        }
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun toggle(view: View): View? =
        if (view is android.widget.CompoundButton || (view.isClickable && view !is TextView)) view
        else (view.parent as? View)?.let { toggle(it) }
}
