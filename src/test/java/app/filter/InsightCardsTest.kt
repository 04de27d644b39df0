package app.filter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.synoria.capture.OdooSetting
import com.synoria.capture.ui.MainActivity
import app.capture.model.FreshSession
import app.capture.model.SessionManager
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home tile "Insights" opens the cards, counted in Odoo. */
@RunWith(RobolectricTestRunner::class)
class InsightCardsTest {
    private val odoo = OdooServer(0)

    @Before fun start() {
        odoo.start()
        FreshSession.bind()
    }
    @After fun stop() { odoo.stop() }

    @Test
    fun insightsTileShowsCountsFromOdoo() {
        OdooSetting.pointAt(RuntimeEnvironment.getApplication(), odoo)
        // The signed-in session the app keeps from its connect screen.
        SessionManager.getReadyStore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        clickable(find(activity.window.decorView, "Insights")!!)!!.performClick()
        var texts = emptyList<String>()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            texts = texts(activity.window.decorView)
            if (texts.any { it.startsWith("Updated ") }) break
            Thread.sleep(50)
        }
        println("INSIGHTS " + texts)
        assertTrue(texts.toString(), texts.contains("My leads") && texts.none { it.contains("is not installed in your Odoo") })
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun clickable(view: View): View? =
        if (view.isClickable) view else (view.parent as? View)?.let { clickable(it) }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
