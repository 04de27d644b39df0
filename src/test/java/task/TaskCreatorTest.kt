package task

import app.capture.model.OdooClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A task typed into the task form is recorded as captured by the signed-in user. */
@RunWith(RobolectricTestRunner::class)
class TaskCreatorTest {
    @Test
    fun aTypedTaskIsCapturedByTheSignedInUser() {
        val client = OdooClient("http://127.0.0.1:8069", "odoo", "admin", "test-api-key-0001").apply {
            userName = "Mitchell Admin"
            tz = "Europe/Brussels"
        }
        assertEquals("Mitchell Admin", TaskCreator.targetFor(client).capturedBy)
    }
}
