package app.action

import android.view.View
import app.calls.CallOverlayManager
import app.calls.CallSettings
import app.calls.SettingsUpdater
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui3.Accessory
import app.ui3.HeaderBar
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.ThemedViews

/**
 * The call settings: one switch per call option, each saved at once through SettingsUpdater's
 * call keys (0..10). [mode] is the caller's tag; 0 opens the full list.
 */
class CallActionScreen(val mode: Int) : Page() {
    override fun getTitle(): String = "Calls"

    override fun build(host: Navigator): View {
        val context = host.context
        val store = CallOverlayManager.getContactStore(context)
        val settings = store.getSettings()
        val headerBar = HeaderBar(context, getTitle(), MenuAction(host, 29))
        val switches: List<Triple<String, Int, (CallSettings) -> Boolean>> = listOf(
            Triple("Follow calls", 0, { it.enabled }),
            Triple("Card during a call", 9, { it.duringCallPopup }),
            Triple("Sheet after a call", 2, { it.afterCallSheet }),
            Triple("Only numbers found in Odoo", 1, { it.onlyKnownNumbers }),
            Triple("Ask about new customers", 10, { it.askNewCustomer }),
            Triple("Match phone contacts", 6, { it.matchContacts }),
            Triple("Show company", 3, { it.showCompany }),
            Triple("Show stage", 4, { it.showStage }),
            Triple("Show owner", 8, { it.showOwner }),
            Triple("Show next activity", 7, { it.showNextActivity }),
            Triple("Quiet hours", 5, { it.quietHoursOn }),
        )
        val group = RowGroupView(context)
        for ((label, key, read) in switches) {
            group.addRow(SettingsRow(context, label, accessory = Accessory.ToggleState(read(settings)) { on ->
                @Suppress("UNCHECKED_CAST")
                store.saveSettings(SettingsUpdater(key, on) as (CallSettings) -> CallSettings)
            }))
        }
        headerBar.content.addView(group, ThemedViews.createLayoutParams(0, 0, 7))
        return headerBar
    }
}
