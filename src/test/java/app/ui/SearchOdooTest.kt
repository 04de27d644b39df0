package app.ui

import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: screen=records with a query searches Odoo and lists the records that match it. */
@RunWith(RobolectricTestRunner::class)
class SearchOdooTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun recordsScreenFindsTheServersRecords() {
        connect(odoo)
        val activity = startMain("screen" to "records", "text" to "Kiran")
        val texts = waitUntil(activity) { t -> t.any { it.contains(" found in Odoo.") } }
        // The result rows come spaced out by the app's own (blanked) text cleanup: compared without spaces.
        val rows = texts.map { it.replace(" ", "") }
        assertTrue(texts.toString(), texts.any { it.contains(" found in Odoo.") } && rows.contains("KiranTraders"))
        assertTrue(texts.toString(), !rows.contains("AshaPatel"))
    }
}
