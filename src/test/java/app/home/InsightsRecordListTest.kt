package app.home

import android.view.View
import android.view.ViewGroup
import app.filter.CardId
import app.ui.clickText
import app.ui.connect
import app.ui.startMain
import app.ui.waitUntil
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: a tap on the "My leads" count in Insights lists the user's open leads from Odoo. */
@RunWith(RobolectricTestRunner::class)
class InsightsRecordListTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() = odoo.stop()

    @Test
    fun myLeadsCardOpensTheLeadList() {
        connect(odoo)
        val activity = startMain()
        assertTrue(clickText(activity.window.decorView, "Insights"))
        val shown = waitUntil(activity, 20) { t -> t.any { it.startsWith("Updated ") } }
        // Every card is read fresh from the stand-in: none keeps old numbers.
        assertTrue(shown.toString(), shown.none { it.contains("could not be reached") || it.contains("old numbers") })
        val card = cards(activity.window.decorView).first { it.card.cardId == CardId.MY_LEADS }
        opener(card)!!.performClick()
        val texts = waitUntil(activity, 20) { t -> t.any { it.contains("tap one for quick actions") } }
        // Row texts come spaced out by the app's own (blanked) text cleanup: compared without spaces.
        val rows = texts.joinToString("|").replace(" ", "")
        assertTrue(texts.toString(), texts.any { it.startsWith("1 record ") } && rows.contains("KiranTraders:500units"))
        assertTrue(texts.toString(), !rows.contains("Exportenquiry"))
    }

    /** With Odoo gone, "Refresh the numbers" keeps the numbers read before, told as old. */
    @Test
    fun numbersKeptWhenOdooIsGoneAreToldAsOld() {
        connect(odoo)
        val activity = startMain()
        assertTrue(clickText(activity.window.decorView, "Insights"))
        waitUntil(activity, 20) { t -> t.any { it.startsWith("Updated ") } }
        odoo.stop()
        val refresh = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Refresh the numbers", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        refresh.single().performClick()
        val texts = waitUntil(activity, 20) { t -> t.any { it.contains("could not be reached") } }
        assertTrue(texts.toString(), texts.any { it.startsWith("Some numbers are old") && it.endsWith(": Odoo could not be reached.") })
        assertTrue(texts.toString(), texts.contains("My leads"))
    }

    private fun cards(view: View): List<RecordCard> = when (view) {
        is RecordCard -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cards(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The card's count, which opens its list. */
    private fun opener(view: View): View? = when {
        view.contentDescription?.endsWith("Opens the list.") == true -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { opener(view.getChildAt(it)) }
        else -> null
    }
}
