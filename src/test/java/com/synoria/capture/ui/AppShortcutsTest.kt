package com.synoria.capture.ui

import android.content.pm.ShortcutManager
import android.os.Looper
import app.menu2.AbsentValue
import app.menu2.Chunk
import app.menu2.ResultSink
import app.menu2.UnknownValue
import app.settings2.CaptureHub
import app.ui.connect
import app.ui.startMain
import app.ui.texts
import app.ui.waitUntil
import com.synoria.capture.AppShortcuts
import com.synoria.capture.service.OverlayService
import odoo.OdooServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Job 5: the workspace's shortcuts are published to the launcher, and one of them runs in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppShortcutsTest {
    private val odoo = OdooServer(0).apply { start() }

    @Test
    fun aPublishedLauncherShortcutRunsThroughMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Connected, and the start-up read of the Odoo apps (the Pipeline's crm.lead~opportunity) done.
        connect(odoo)
        val home = startMain()
        waitUntil(home) { CaptureHub.version() != null }
        // The Odoo's Contacts and Project apps make New contact / New task available.
        assertTrue(texts(home.window.decorView).containsAll(listOf("New lead", "New contact", "New task")))
        // App.onCreate runs this on its own thread; run here so the published list is complete.
        AppShortcuts.refreshDynamic(app)
        val published = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        assertTrue(published.map { it.id }.containsAll(listOf("sc-contact", "sc-task")))
        val lead = published.first { it.id == "sc-lead" }
        assertEquals(MainActivity.ACTION_RUN_SHORTCUT, lead.intent!!.action)

        // The launcher starts the shortcut's intent; a dispatched shortcut closes the activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java, lead.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("title: " + activity.title, activity.isFinishing)
        // The lead form is opened over other apps: the capture service is started with it queued.
        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started?.component?.className)
        assertEquals(1, pending().size)
    }

    @Test
    fun aRefreshWithOdooUnreachableKeepsTheAppsReadEarlierMarkedOffline() {
        connect(odoo)
        val home = startMain()
        waitUntil(home) { CaptureHub.version() != null }
        odoo.stop()
        // A forced refresh (the start-up read may still be finishing: it is asked again then).
        val result = generateSequence {
            CompletableFuture<ResultSink>().also { f -> CaptureHub.launch(true, null) { f.complete(it) } }.get(30, TimeUnit.SECONDS)
        }.first { it !is AbsentValue }
        assertTrue(result.javaClass.name, result is UnknownValue)
        assertTrue(CaptureHub.version()!!.notes.toString(), Chunk.OFFLINE_CACHE in CaptureHub.version()!!.notes)
    }

    private fun pending() = OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>

    @After fun dropQueued() { pending().clear(); odoo.stop() }
}
