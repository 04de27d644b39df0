package com.synoria.capture.ui

import android.content.pm.ShortcutManager
import android.os.Looper
import app.capture.model.FreshSession
import com.synoria.capture.AppShortcuts
import com.synoria.capture.service.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 5: the workspace's shortcuts are published to the launcher, and one of them runs in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppShortcutsTest {

    @Test
    fun aPublishedLauncherShortcutRunsThroughMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // No connection nor workspace read kept from an earlier test in this JVM.
        FreshSession.bind()
        // App.onCreate runs this on its own thread; run here so the published list is complete.
        AppShortcuts.refreshDynamic(app)
        val published = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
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

    private fun pending() = OverlayService::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as MutableList<*>

    @After fun dropQueued() = pending().clear()
}
