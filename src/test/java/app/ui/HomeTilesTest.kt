package app.ui

import android.os.Looper
import app.action.QuietScreen
import app.calls.CallsScreen
import app.home.InsightsScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Job 1: each tile of the home screen opens its page. */
@RunWith(RobolectricTestRunner::class)
class HomeTilesTest {

    @Test
    fun eachTileOpensItsPage() {
        val tiles = listOf("Insights" to InsightsScreen::class, "Call history" to CallsScreen::class,
            "Pending saves" to PendingSavesView::class, "Quiet records" to QuietScreen::class,
            "My day" to MyDayPage::class, "Plan" to PlanScreen::class, "Lead queue" to LeadQueuePage::class)
        // The app's start: App.onCreate's delayed startup work (AppContainer.init) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        for ((tile, page) in tiles) {
            val activity = startMain()
            assertTrue(tile, clickText(activity.window.decorView, tile))
            shadowOf(Looper.getMainLooper()).idle()
            val top = activity.screenStack.last()
            assertTrue("$tile opened ${top.javaClass}", page.isInstance(top) && activity.screenStack.size == 2)
            assertTrue(tile, texts(activity.window.decorView).contains(top.title))
        }
    }

    /** An entry of the Quick actions' "More" menu opens its page. */
    @Test
    fun moreMenuEntryOpensItsPage() {
        val activity = startMain()
        assertTrue(clickText(activity.window.decorView, "More"))
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title.toString() == "Blank form" }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        shadowOf(Looper.getMainLooper()).idle()
        // The blank capture form (DraftsPage).
        assertTrue(activity.screenStack.last().javaClass.toString(), activity.screenStack.last().title == "New record")
    }
}
