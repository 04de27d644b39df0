package com.synoria.capture.ui

import android.os.Looper
import app.ui.PendingSavesView
import app.ui.queueEarlierSave
import app.ui.waitUntil
import app.ui2.NotificationUi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 52.3: the outbox notification's intent, tapped after the process ended, opens Pending saves with the waiting entry. */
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
}
