package app.tasks2

import app.capture.model.FreshSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.os.Looper
import app.ui.clickText
import app.ui.connectGoogle
import app.ui.startMain
import app.ui.waitUntil
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 8: a task saved to Google Tasks (the `test_base` stand-in) shows in the Plan screen's Google Tasks. */
@RunWith(RobolectricTestRunner::class)
class GoogleTasksSyncTest {

    @Test
    fun aTaskSavedToGoogleShowsInThePlansGoogleTasks() {
        val app = RuntimeEnvironment.getApplication()
        FreshSession.bind()
        val odoo = OdooServer(0).apply { start() }
        val google = connectGoogle(app)
        try {
            OdooSetting.pointAt(app, odoo)
            // The app calls Google off the main thread (Tasks.await refuses it), as the task form does.
            val saved = runBlocking(Dispatchers.IO) {
                TaskSaver(GoogleTasksHelper.createClient(app), JobStore(app.filesDir, 0)).save(PendingOperation("gt-b5-1",
                    GoogleTaskDraft("Send the revised quote", "Kiran Traders asked for 500 units", null, "@default"), "Odoo", null, System.currentTimeMillis()))
            }
            assertEquals(saved.message, SaveState.DONE, saved.state)

            val activity = startMain("shortcut_id" to "sc-plan")
            assertTrue(clickText(activity.window.decorView, "Google"))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(clickText(activity.window.decorView, "Google Tasks"))
            val texts = waitUntil(activity, 10) { t -> t.contains("Send the revised quote") }
            assertTrue(texts.toString(), texts.contains("Send the revised quote"))

            // "Add task" with no title: the hint shows in the panel, and Plan stays open.
            while (shadowOf(app).nextStartedActivity != null) Unit
            assertTrue(clickText(activity.window.decorView, "Add task"))
            val hinted = waitUntil(activity, 5) { t -> t.contains("Type the task first.") }
            assertTrue(hinted.toString(), hinted.contains("Type the task first."))
            assertTrue(!activity.isFinishing)
            assertEquals(null, shadowOf(app).nextStartedActivity)

            // "Test connection" on the set-up screen signs in and reads the task lists of the stand-in.
            val setup = startMain("screen" to "tasks_setup")
            assertTrue(clickText(setup.window.decorView, "Test connection"))
            val tested = waitUntil(setup, 10) { t -> t.any { it.startsWith("Connected. Google Tasks answered with") } }
            assertTrue(tested.toString(), tested.any { it.startsWith("Connected. Google Tasks answered with") })
        } finally {
            google.stop()
            odoo.stop()
        }
    }
}
