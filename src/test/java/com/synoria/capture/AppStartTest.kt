package com.synoria.capture

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.synoria.capture.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts App and the launcher activity the way Android does. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsAndMainActivityShowsTheHomeTiles() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Insights", "Call history", "Pending saves", "Quiet records")))
    }

    @Test
    fun theScreenExtraOpensItsPage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("screen", "help")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!texts(activity.window.decorView).contains("Call history"))
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
