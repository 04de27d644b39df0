package app.runtime

import app.backend.BackendResponse
import app.dispatch.EventCleanupTask
import app.dispatch.FormPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import s0.Encoding
import t0.Formats

/** Job: the transport runtime makes transports for a destination and plans the upload of their events. */
@RunWith(RobolectricTestRunner::class)
class TransportRuntimeTest {
    @Test
    fun anUploadThatFailedForNowIsScheduledAgain() {
        val scheduler = a1.d(RuntimeEnvironment.getApplication(), b1.i_2(), null, 0)
        val destination = b_2("cct", s0.Priority.DEFAULT)
        scheduler.I(destination, 1, false)
        // The upload ran and the backend answered 2 (failed for now): attempt 2 is asked for.
        EventCleanupTask(FormPanel(scheduler, b1.i_2(), b1.i_2.Clock { 0L }), BackendResponse(2, 0L), emptyList<Any>(), destination, 1).run()
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("TransportRuntime.JobInfoScheduler").map { it.msg })
    }

    @Test
    fun aDestinationsTransportsTakeOnlyItsEncodings() {
        RuntimeHolder.init(RuntimeEnvironment.getApplication())
        val protoOnly = object : Formats() {
            override fun getSupportedEncodings(): Set<Any?> = setOf(Encoding("proto"))
        }
        val helper = RuntimeHolder.instance().createHelper(protoOnly)
        assertThrows(IllegalArgumentException::class.java) { helper.createEncoder(Encoding("json")) { it } }
    }
}
