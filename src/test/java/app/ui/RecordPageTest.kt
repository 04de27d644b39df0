package app.ui

import android.content.Intent
import android.os.Looper
import app.capture.model.FreshSession
import com.synoria.capture.ui.RecordSheetActivity
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutorService

/** Job 3: a record opened from a link shows the fields the server holds for it. */
@RunWith(RobolectricTestRunner::class)
class RecordPageTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun recordPageShowsTheLeadsFields() {
        val app = RuntimeEnvironment.getApplication()
        connect(odoo)
        val intent = Intent(app, RecordSheetActivity::class.java).putExtra("rec_model", "crm.lead").putExtra("rec_id", 1)
        val activity = Robolectric.buildActivity(RecordSheetActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = waitUntil(activity) { t -> t.any { it.contains("meera@kiran.example") } }
        assertTrue(texts.toString(), texts.any { it.contains("Kiran Traders: 500 units") })
        assertTrue(texts.toString(), texts.any { it.contains("meera@kiran.example") })
    }

    /** Edit on a contact's record page opens the contact's own form, with its values. */
    @Test
    fun editOnAContactsPageOpensTheContactForm() {
        val app = RuntimeEnvironment.getApplication()
        connect(odoo)
        val intent = Intent(app, RecordSheetActivity::class.java).putExtra("rec_model", "res.partner").putExtra("rec_id", 6)
        val activity = Robolectric.buildActivity(RecordSheetActivity::class.java, intent).setup().get()
        waitUntil(activity) { t -> t.contains("Edit") }
        assertTrue(clickText(activity.window.decorView, "Edit"))
        val texts = waitUntil(activity, 20) { t -> t.contains("Buyer") }
        assertTrue(texts.toString(), activity.screenStack.last() is EditRecordScreen && texts.contains("Buyer") && texts.contains("Ahmedabad"))
        assertTrue(texts.toString(), texts.none { it.contains("could not be loaded") })
    }

    /** Contacts' pages read online show their saved copy offline after a fresh start. */
    @Test
    fun aSavedCopyShowsOfflineAfterAFreshStart() {
        val app = RuntimeEnvironment.getApplication()
        connect(odoo)
        val open = { id: Int -> Robolectric.buildActivity(RecordSheetActivity::class.java, Intent(app, RecordSheetActivity::class.java)
            .putExtra("rec_model", "res.partner").putExtra("rec_id", id)).setup().get() }
        waitUntil(open(6)) { t -> t.contains("meera@kiran.example") }
        waitUntil(open(4)) { t -> t.contains("ravi@demo.example") }
        // The copies are written to the app's file (after the last read) before the process ends.
        (CacheManager.instance!!.lazyHolder.value as ExecutorService).submit {}.get()
        odoo.stop()
        FreshSession.bind()
        val texts = waitUntil(open(6)) { t -> t.any { it.startsWith("Offline: showing a copy") } }
        assertTrue(texts.toString(), texts.any { it.startsWith("Offline: showing a copy") } && texts.contains("meera@kiran.example"))
    }
}
