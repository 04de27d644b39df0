package app.ui

import app.capture.model.FreshSession
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import outbox.AppContainer

/** Job 6: screen=outbox opens the pending saves. */
@RunWith(RobolectricTestRunner::class)
class PendingSavesTest {

    @Test
    fun outboxScreenShowsPendingSaves() {
        // The outbox store lives as long as the process: an earlier test's saves are cleared first.
        FreshSession.bind()
        AppContainer.outboxQueue.all().forEach { AppContainer.outboxQueue.remove(it.id) }
        val activity = startMain("screen" to "outbox")
        val texts = waitUntil(activity, 3) { false }
        assertTrue(activity.screenStack.last() is PendingSavesView)
        assertTrue(texts.toString(), texts.contains("0 waiting") && texts.any { it.startsWith("Nothing is waiting.") })
    }
}
