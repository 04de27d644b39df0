package app.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import app.capture.model.SessionManager
import odoo.OdooServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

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
    fun myTeamShowsTheTeamOverviewAndARowOpensItsRecord() {
        connect(odoo)
        // Another user's activity: Ravi Shah (user 2) has one due today (in the users' time zone) on his lead 2.
        SessionManager.client().create("mail.activity", JSONObject().put("summary", "Send the export price list").put("user_id", 2)
            .put("res_model_id", 3).put("res_id", 2).put("date_deadline", LocalDate.now(java.time.ZoneId.of("Asia/Kolkata")).toString()))
        val activity = startMain("shortcut_id" to "sc-myday")
        waitUntil(activity, 8) { t -> t.any { it.contains("Call back with price") } }
        // "My team" shows the team overview: a card a member, with their counts.
        assertTrue(clickText(activity.window.decorView, "My team"))
        val team = waitUntil(activity, 8) { t -> t.getOrNull(t.indexOf("Ravi Shah") + 1) == "Overdue 0 · Due today 1 · No next step 0" }
        assertTrue(team.toString(), team.getOrNull(team.indexOf("Ravi Shah") + 1) == "Overdue 0 · Due today 1 · No next step 0")
        assertTrue(team.toString(), "Asha Patel" in team && team.none { it.contains("Call back with price") || it.contains("res.users") })
        // Ravi Shah's row opens his user record.
        assertTrue(clickText(activity.window.decorView, "Ravi Shah"))
        val user = waitUntil(activity, 8) { t -> "Company" in t || "Cannot load" in t }
        val page = activity.screenStack.last()
        assertTrue(user.toString(), page is RecordPage && page.model == "res.users" && page.recordId == 2 && "Company" in user && user.any { it.startsWith("Ravi Shah") })
        activity.onBackPressed()
        assertTrue(clickText(activity.window.decorView, "Me"))
        val texts = waitUntil(activity, 8) { t -> t.any { it.startsWith("Updated ") } && t.any { it.contains("Call back with price") } }
        assertTrue(texts.toString(), texts.any { it.contains("Call back with price") })
        // A row opens its record: the overdue call sits on lead 1.
        assertTrue(texts.toString(), clickText(activity.window.decorView, texts.first { it.contains("Call back with price") }))
        shadowOf(Looper.getMainLooper()).idle()
        val record = activity.screenStack.last()
        assertTrue(activity.screenStack.toString(), record is RecordPage && record.model == "crm.lead" && record.recordId == 1)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.toString(), activity.screenStack.last() is MyDayPage)
        // The header's Back leaves My day.
        val back = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        assertTrue(back.first().performClick())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.screenStack.toString(), activity.isFinishing || activity.screenStack.none { it is MyDayPage })
    }
}
