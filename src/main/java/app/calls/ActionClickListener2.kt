package app.calls

import android.view.View
import app.filter.CardData
import app.home.RecordListScreen
import app.ui.ScreenPage
import app.velmelor.ActivityItem
import android.widget.TextView
import app.util.HapticFeedback

/**
 * The kinds of [ActionClickListener] whose classes exist nowhere yet, moved here unchanged so
 * ActionClickListener compiles without them: 23 and 24 (HomeScreenLoader). 13 (QuickCaptureSheet)
 * and 15 (RecordListLoader) stand in ActionClickListener3, 4 and the kinds no caller builds in
 * ActionClickListener4.
 */
class ActionClickListener2(val target: Any?, val kind: Int, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            // HomeScreenLoader's "Do first" row: the item opens in Odoo's web client.
            23 -> { val page = target as ScreenPage; val item = payload as ActivityItem; page.host.openUrl(page.host.client.recordUrl(item.recordId, 0, item.model)) }
            // HomeScreenLoader's Highlights card: its records open as a list when it names a filter.
            24 -> { val card = target as CardData; val page = payload as ScreenPage; val filter = card.filter; if (filter != null) page.host.navigateTo(RecordListScreen(filter)) }
            // The kinds no caller builds stand in ActionClickListener3.
        }
    }
}
