package app.activity2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import outbox.HistoryStore
import java.io.File
import java.nio.file.Files
import javax.crypto.KeyGenerator

/** A counted capture is one of today's leads captured, not a follow-up done. */
@RunWith(RobolectricTestRunner::class)
class DailyStatsTest {
    @Test
    fun aCaptureCountsAsALeadOfToday() {
        // The JVM has no AndroidKeyStore (the phone's key hardware): the app's cached key stands in.
        if (HistoryStore.cachedKey == null) HistoryStore.cachedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val stats = DailyStats(File(Files.createTempDirectory("stats").toFile(), "stats.json"))
        DailyStats.record(stats, StatsEvent.CAPTURED)
        assertEquals(DayCounts(leads = 1, followUps = 0, replies = 0, undone = 0), stats.statsFor(stats.today()))
    }
}
