package com.synoria.capture.ui

import android.os.Looper
import app.capture.model.CapturePlan
import app.capture.model.OdooModels
import app.capture.model.SourceInfo
import app.ui.PendingSavesView
import app.ui.waitUntil
import app.ui2.NotificationUi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import outbox.HistoryStore
import outbox.OutboxStore
import java.io.File
import javax.crypto.KeyGenerator

/** Issue 52.3: the outbox notification's intent, tapped after the process ended, opens Pending saves with the waiting entry. */
@RunWith(RobolectricTestRunner::class)
class OutboxStartTest {

    @Test
    fun theOutboxIntentOnAFreshProcessListsTheWaitingEntry() {
        val app = RuntimeEnvironment.getApplication()
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // An earlier process queued a lead while Odoo could not be reached (the outbox's own folder, files/wpe/outbox).
        val plan = CapturePlan(planId = "t52out01", type = OdooModels.leadModel, values = mapOf("name" to "Boiler service for Unit 4"),
            source = SourceInfo(appLabel = "Mail", capturedAtMillis = System.currentTimeMillis(), capturedBy = "admin",
                originalText = "Boiler service for Unit 4", manual = false),
            data = null, followUp = null)
        assertTrue(OutboxStore(File(app.filesDir, "wpe/outbox")).enqueue(plan, null, "No connection", false, null) != null)

        // The notification's Open intent starts MainActivity; the container is not built in this process yet.
        val intent = shadowOf(NotificationUi(app, 0).createOutboxIntent(1, null)).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = waitUntil(activity, 3) { it.contains("Boiler service for Unit 4") }
        assertTrue(activity.screenStack.last() is PendingSavesView)
        assertTrue(texts.toString(), texts.contains("Pending saves") && texts.contains("Boiler service for Unit 4"))
    }
}
