package com.synoria.capture.ui

import android.os.Looper
import app.capture.model.SessionManager
import app.ui.PendingSavesView
import app.ui.idleUntil
import app.ui.queueEarlierSave
import app.ui.waitUntil
import app.ui2.NotificationUi
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import outbox.AppContainer
import outbox.ItemStatus

/** The outbox notification's intent, tapped after the process ended, opens Pending saves with the waiting entry. */
@RunWith(RobolectricTestRunner::class)
class OutboxStartTest {

    @Test
    fun theOutboxIntentOnAFreshProcessListsTheWaitingEntry() {
        val app = RuntimeEnvironment.getApplication()
        // An earlier process queued a lead while Odoo could not be reached.
        queueEarlierSave("Boiler service for Unit 4")

        // The notification's Open intent starts MainActivity; the container is not built in this process yet.
        val intent = shadowOf(NotificationUi(app, 0).createOutboxIntent(1, null)).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = waitUntil(activity, 3) { it.contains("Boiler service for Unit 4") }
        assertTrue(activity.screenStack.last() is PendingSavesView)
        assertTrue(texts.toString(), texts.contains("Pending saves") && texts.contains("Boiler service for Unit 4"))
    }

    /** The notification's Retry (retry_id) sends the entry once, and it ends DONE. Native graphics, as StartApp: a sandbox, so a process, of its own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theRetryIntentSendsTheEntryOnceAndItEndsDone() {
        val app = RuntimeEnvironment.getApplication()
        val odoo = OdooServer(0).apply { start() }
        try {
            OdooSetting.pointAt(app, odoo)
            val id = queueEarlierSave("Gulshan Arora - 2 paint booths")
            val intent = shadowOf(NotificationUi(app, 0).createOutboxIntent(2, id)).savedIntent
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val entry = { AppContainer.outboxQueue.find(id)!! }
            idleUntil { entry().status == ItemStatus.DONE }
            assertEquals(ItemStatus.DONE, entry().status)
            // Sent once, by the Retry: the drain took no try of it (its tries count stays 0).
            assertEquals(0, entry().attempts)
            assertEquals(1, SessionManager.client().searchRead("crm.lead", JSONArray().put(JSONArray().put("name").put("=").put("Gulshan Arora - 2 paint booths")), listOf("id")).length())
        } finally {
            odoo.stop()
        }
    }
}
