package app.ui

import android.os.Looper
import app.action.QuietScreen
import app.calls.CallsScreen
import app.home.InsightsScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: each tile of the home screen opens its page. */
@RunWith(RobolectricTestRunner::class)
class HomeTilesTest {

    @Test
    fun eachTileOpensItsPage() {
        val tiles = listOf("Insights" to InsightsScreen::class, "Call history" to CallsScreen::class,
            "Pending saves" to PendingSavesView::class, "Quiet records" to QuietScreen::class)
        for ((tile, page) in tiles) {
            val activity = startMain()
            assertTrue(tile, clickText(activity.window.decorView, tile))
            shadowOf(Looper.getMainLooper()).idle()
            val top = activity.screenStack.last()
            assertTrue("$tile opened ${top.javaClass}", page.isInstance(top) && activity.screenStack.size == 2)
            assertTrue(tile, texts(activity.window.decorView).contains(top.title))
        }
    }
}
