package app.ui

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: screen=outbox opens the pending saves. */
@RunWith(RobolectricTestRunner::class)
class PendingSavesTest {

    @Test
    fun outboxScreenShowsPendingSaves() {
        val activity = startMain("screen" to "outbox")
        val texts = waitUntil(activity, 3) { false }
        assertTrue(activity.screenStack.last() is PendingSavesView)
        assertTrue(texts.toString(), texts.contains("0 waiting") && texts.any { it.startsWith("Nothing is waiting.") })
    }
}
