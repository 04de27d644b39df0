package device

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.SetupGuidePage
import com.synoria.capture.ui.MainActivity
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
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The health check's "Show the steps" fix opens this page (ActionRunner3, OPEN_BATTERY_GUIDE).
        activity.navigateTo(SetupGuidePage(HealthGuide.BATTERY))
        shadowOf(Looper.getMainLooper()).idle()
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.contains("Required on this phone"))
        assertTrue(texts.toString(), texts.any { it.contains("Display pop-up windows while running in the background") })
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
