package app.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5: the launcher shortcuts for My day, Plan and Today open their pages, which list the activity due in Odoo. */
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
        // Today's row button runs the row's own action: the overdue call dials the lead's number.
        val today = startMain("shortcut_id" to "sc-today")
        waitUntil(today, 8) { t -> t.any { it.contains("Call back with price") } }
        assertTrue(clickText(today.window.decorView, "Call"))
        val started = generateSequence { shadowOf(today.application).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.any { it.action == Intent.ACTION_DIAL && it.data.toString() == "tel:+91 98250 22222" })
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
        // The header's Back leaves My day.
        val back = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertTrue(back.first().performClick())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.toString(), activity.isFinishing || activity.screenStack.none { it is MyDayPage })
    }
}
