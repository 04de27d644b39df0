package app.ui

import android.os.Looper
import app.velmelor.PrefsHolder
import odoo.OdooServer
import outbox.AppContainer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 5: the launcher shortcuts for My day, Plan and Today open their pages, which list the activity due in Odoo.
 * Settings' "My day shows" switch for activities leaves them out of My day.
 */
@RunWith(RobolectricTestRunner::class)
class MyDayTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun myDayPlanAndTodayShowTheDueActivity() {
        connect(odoo)
        for ((id, page) in listOf("sc-myday" to MyDayPage::class, "sc-plan" to PlanScreen::class, "sc-today" to TabScreen::class)) {
            val activity = startMain("shortcut_id" to id)
            val texts = waitUntil(activity, 8) { t -> t.any { it.contains("Call back with price") } }
            assertTrue("$id: ${activity.screenStack}", page.isInstance(activity.screenStack.last()))
            assertTrue("$id: $texts", texts.any { it.contains("Call back with price") })
        }
    }

    @Test
    fun myTeamShowsEachMemberOfTheSalesTeam() {
        connect(odoo)
        val activity = startMain("shortcut_id" to "sc-myday")
        waitUntil(activity, 8) { t -> t.any { it.contains("Call back with price") } }
        assertTrue(clickText(activity.window.decorView, "My team"))
        // Seed: team Sales led by Asha Patel with Ravi Shah; Ravi's lead 2 has no activity, Asha's lead 1 has one.
        val texts = waitUntil(activity, 8) { t -> t.any { it.startsWith("Ravi Shah") } }
        assertTrue(texts.toString(), texts.contains("Ravi Shah  ·  Overdue 0  ·  Due today 0  ·  No next step 1"))
        assertTrue(texts.toString(), texts.any { it.startsWith("Asha Patel  ·  ") && it.endsWith("No next step 0") })
    }

    @Test
    fun myDayLeavesOutWhatItsSettingsSwitchOff() {
        connect(odoo)
        val settings = startMain("screen" to "settings")
        settings.navigateTo(SettingsSection(2))
        shadowOf(Looper.getMainLooper()).idle()
        // A tap on the switch's row flips it.
        assertTrue(clickText(settings.window.decorView, "Activities due"))
        shadowOf(Looper.getMainLooper()).idle()
        try {
            val activity = startMain("shortcut_id" to "sc-myday")
            val texts = waitUntil(activity, 8) { t -> t.any { it.startsWith("Overdue ") } }
            val counts = texts.firstOrNull { it.startsWith("Overdue ") }
            assertTrue(texts.toString(), counts != null && counts.startsWith("Overdue 0") && counts.contains("Due today 0"))
            assertTrue(texts.toString(), texts.none { it.contains("Call back with price") })
        } finally {
            // The switch lives in process-wide prefs: left off, later tests would get no activities.
            (AppContainer.prefsHolderLazy.value as PrefsHolder).kv.putBoolean("md_activities", true)
        }
    }
}
