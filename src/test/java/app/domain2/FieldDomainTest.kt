package app.domain2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.ui.connect
import app.ui.texts
import app.ui.waitUntil
import com.synoria.capture.ui.MainActivity
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Odoo form of a lead (get_views): the sales-team search is limited by the field's domain,
 * evaluated against the record's values ("['|', ('company_id', '=', False), ('company_id', '=',
 * company_id)]"): the lead of company 1 is offered that company's team, not the other company's.
 */
@RunWith(RobolectricTestRunner::class)
class FieldDomainTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun teamSearchKeepsToTheLeadsCompany() {
        connect(odoo)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("screen", "edit").putExtra("edit_id", 1).putExtra("edit_model", "lead").putExtra("edit_title", "Kiran Traders: 500 units")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        waitUntil(activity, 20) { edits(root).any { it.hint?.toString() == "Search sales team" } }
        val search = edits(root).firstOrNull { it.hint?.toString() == "Search sales team" }
            ?: throw AssertionError(texts(root).toString())
        val column = search.parent as ViewGroup
        val options = column.getChildAt(column.indexOfChild(search) + 1) as ViewGroup
        search.setText("a")
        waitUntil(activity, 10) { options.visibility == View.VISIBLE && options.childCount > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Sales"), texts(options).filter { it.isNotBlank() })
    }

    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> if (view.isShown) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }
}
