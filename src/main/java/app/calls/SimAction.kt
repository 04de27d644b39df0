package app.calls

import android.view.View
import android.widget.TextView
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui3.HeaderBar
import app.ui3.TextStyle2
import app.util.ButtonFactory
import app.action.ContactViews as ViewFactory

/**
 * The "Track calls on" page opened from the setup checklist (mode 0) and the phone checks (4):
 * which SIMs call tracking follows, every SIM or one SIM read on this phone. The choice is made in
 * ActionTask2's dialog (mode 0), which saves it and restarts call detection.
 */
class SimAction(val mode: Int) : Page() {
    override fun getTitle(): String = "Track calls on"

    override fun build(host: Navigator): View {
        val context = host.context
        val store = CallOverlayManager.getContactStore(context)
        // Opening this page counts as the SIM question being asked.
        store.saveSettings { it.copy(simAsked = true) }
        val settings = store.getSettings()
        val sims = SimSupport.activeSims(context).filter { it.accountId.isNotBlank() }
        val groups = listOf(LabeledGroup("Every SIM", "all", emptyList())) +
            sims.map { LabeledGroup(it.describe(), "selected", listOf(it.accountId)) }
        // The current choice: a followed SIM that is in this phone, else every SIM.
        val position = if (settings.simMode == "selected") {
            groups.indexOfFirst { it.items.isNotEmpty() && it.items.all { id -> id in settings.simAccounts } }.coerceAtLeast(0)
        } else 0
        val headerBar = HeaderBar(context, getTitle(), MenuAction(host, 29))
        val layout = headerBar.content
        val current = ViewFactory.createText(context, groups[position].label, TextStyle2.Headline, false)
        layout.addView(current, ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 0))
        layout.addView(
            ViewFactory.createText(
                context,
                if (sims.isEmpty()) "Allow Phone access to see which SIM a call used." else "Calls on the other SIMs get no card and no after-call sheet.",
                TextStyle2.Footnote,
                true,
            ),
            ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 8),
        )
        val label = arrayOf<TextView>(current)
        layout.addView(
            ButtonFactory.secondary(context, "Change", null, ActionTask2(context, groups, position, store, label, host)),
            ViewFactory.createLayoutParamsDefaults(0, 0, 28, context, 16),
        )
        return headerBar
    }
}
