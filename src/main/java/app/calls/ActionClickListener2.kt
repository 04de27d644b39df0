package app.calls

import android.view.View
import app.filter.CardData
import app.home.RecordListScreen
import app.ui.ScreenPage
import app.velmelor.ActivityItem
import app.core.AppGraph
import app.models.LinkTarget
import app.capture.model.RecordText
import app.screens.LinkPanel
import app.screens.LookupAction
import app.ui.RecordPicker
import app.screens.SuggestionChip
import app.util.DesignSettings
import app.ui3.TextStyles
import android.widget.TextView
import app.util.HapticFeedback

/**
 * The kinds of [ActionClickListener] whose classes exist nowhere yet, moved here unchanged so
 * ActionClickListener compiles without them: 4, 13, 15, 23 and 24 have one caller each (HelpScreen,
 * QuickCaptureSheet, RecordListLoader, HomeScreenLoader); the others have none.
 */
class ActionClickListener2(val target: Any?, val kind: Int, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            // A lookup that returns a URL opens it directly. Without one, the panel shows a
            // LookupAction for that result instead.
            4 -> { val linkTarget = target as LinkTarget; val panel = payload as LinkPanel; val result = AppGraph.instance.services().links.lookup(linkTarget.key); val url = result.url as String?; if (url != null) { val host = panel.host; host.openUrl(url) } else { panel.show(LookupAction(result, 2)) } }
            // Only a String tag counts as a suggestion. The suggestion view is hidden (8 is
            // View.GONE) before the search runs.
            13 -> { val label = target as TextView; val chip = payload as SuggestionChip; HapticFeedback.performTickHaptic(label); val searchBox = chip.panel.searchBox; val tag = searchBox.suggestionView().tag; val query: String? = if (tag is String) tag else null; if (query != null) { searchBox.query = query; searchBox.suggestionView().visibility = 8; searchBox.search(query, true) } }
            // Clears the row first so only one "Selected:" line is ever shown. Style 1 is bold,
            // and visibility 0 makes the row visible.
            15 -> { val picker = target as RecordPicker; val record = payload as RecordText; val row = picker.selectionRow; row.removeAllViews(); val context = picker.context; val text = "Selected: " + record.label; val color = DesignSettings.getThemeColors().textPrimary; val selected = TextView(context); selected.setText(text); TextStyles.setSizeSp(selected, 13.0f); selected.setTextColor(color); selected.setTypeface(selected.getTypeface(), 1); row.addView(selected); row.setVisibility(0); picker.onSelect(record) }
            // HomeScreenLoader's "Do first" row: the item opens in Odoo's web client.
            23 -> { val page = target as ScreenPage; val item = payload as ActivityItem; page.host.openUrl(page.host.client.recordUrl(item.recordId, 0, item.model)) }
            // HomeScreenLoader's Highlights card: its records open as a list when it names a filter.
            24 -> { val card = target as CardData; val page = payload as ScreenPage; val filter = card.filter; if (filter != null) page.host.navigateTo(RecordListScreen(filter)) }
            // The kinds no caller builds stand in ActionClickListener3.
        }
    }
}
