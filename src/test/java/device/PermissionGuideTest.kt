package device

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.ui.SettingsSection
import app.ui.clickText
import app.ui.findText
import app.ui.waitUntil
import com.synoria.capture.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Job 9: the "make it reliable" guide shows the steps of the phone's own brand. */
@RunWith(RobolectricTestRunner::class)
class PermissionGuideTest {

    @Test
    fun theBatteryGuideShowsTheBrandsSteps() {
        val (_, texts) = openTheBatteryGuideOnARedmi()
        assertTrue(texts.toString(), texts.contains("Required on this phone"))
        assertTrue(texts.toString(), texts.any { it.contains("Display pop-up windows while running in the background") })
    }

    @Test
    fun openSettingsGoesOnToTheNextScreenWhenTheBrandsOneIsMissing() {
        val (activity, _) = openTheBatteryGuideOnARedmi()
        // This phone has Android's overlay screen but not the MIUI permission editor listed first.
        val overlay = ComponentName("com.android.settings", "com.android.settings.OverlaySettings")
        shadowOf(activity.packageManager).addActivityIfNotPresent(overlay)
        shadowOf(activity.packageManager).addIntentFilterForActivity(overlay,
            IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(activity.application).checkActivities(true)
        val step = findText(activity.window.decorView, "Display over other apps")!!.parent as View
        assertTrue(clickText(step, "Open settings"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity?.action)
    }

    private fun openTheBatteryGuideOnARedmi(): Pair<MainActivity, List<String>> {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Settings > Phone > Battery and permissions runs the health check; its battery row's fix
        // (ActionRunner 18, a GUIDE fix) opens the battery steps.
        activity.navigateTo(SettingsSection(3))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clickText(activity.window.decorView, "Battery and permissions"))
        waitUntil(activity) { it.contains("Battery") }
        assertTrue(clickText(activity.window.decorView, "Battery"))
        return activity to waitUntil(activity) { it.contains("Required on this phone") }
    }
}
