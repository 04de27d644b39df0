/*
 * Builds the setup checklist as plain items, then turns those items into a card of tappable rows.
 * buildChecklist copies the shared SetupChecklist entries and then appends fixed items for
 * notifications, role, call cards and, on phones with two SIMs, the work SIM. buildChecklistRows
 * renders each item with either done or pending styling. List order is row order, and the appended
 * keys match ids that SetupRows.runSetupAction handles.
 */
package app.util

import app.calls.OdooTask
import app.ui.ChecklistItem
import app.ui.DisplayOptions
import app.ui.Navigator
import app.ui.OnboardingTracker
import app.ui.PermissionChecker
import app.ui.SetupMode
import app.ui3.AccentColor
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TrailingChevron
import app.ui3.TrailingNone
import com.synoria.capture.R
import device.DeviceUtils
import java.util.ArrayList

object ChecklistBuilder {

    fun buildChecklist(
        environment: PermissionChecker,
        mode: SetupMode,
        options: DisplayOptions,
        roleChosen: Boolean,
        hasTwoSims: Boolean
    ): ArrayList<ChecklistItem> {
        val out = ArrayList<ChecklistItem>()
        // Shared checklist entries are added first, so the fixed items below come after them.
        for (entry in SetupChecklist.build(environment, mode, options)) {
            out.add(
                ChecklistItem(
                    entry.key, entry.title, entry.detail, entry.actionLabel, entry.done
                )
            )
        }
        // Done state is read again on each call, so a grant made in system settings shows up the
        // next time the list is built.
        val granted = DeviceUtils.canPostNotifications(environment.context)
        out.add(
            ChecklistItem(
                key = "notifications",
                title = "Allow notifications",
                detail = "Tells you when a save is waiting, and keeps the side rail running.",
                actionLabel = "Allow",
                done = granted,
            )
        )
        out.add(
            ChecklistItem(
                key = "role",
                title = "Check your role",
                detail = "Sets which shortcuts come first. It is read from your Odoo groups; change it if it is not you.",
                actionLabel = "Choose",
                done = roleChosen,
            )
        )
        val callsReady = environment.hasRequiredPermissions
        out.add(
            ChecklistItem(
                key = "calls",
                title = "Turn on call cards",
                detail = "Shows who is calling from Odoo and asks for the next step after the call.",
                actionLabel = "Turn on",
                done = callsReady,
            )
        )
        // The SIM item is added only when hasTwoSims is true, and it is never marked done here.
        if (hasTwoSims) {
            out.add(
                ChecklistItem(
                    key = "sim", title = "Choose the SIM for work",
                    detail = "This phone has two SIM cards. Calls on the other one stay private.",
                    actionLabel = "Choose", done = false,
                )
            )
        }
        return out
    }

    fun buildChecklistRows(
        host: Navigator,
        list: ArrayList<ChecklistItem>,
        environment: PermissionChecker,
        m: OnboardingTracker,
        onOpen: o5.l_2,
        onChanged: o5.a_2,
    ): RowGroupView {
        val context = host.context
        val card = RowGroupView(14, context, null, null)

        // A done item gets a green check, the label "Done", no detail, no chevron and no click
        // handler, so it cannot be tapped. A pending item gets an orange clock, its detail, its
        // action label, a chevron, and a click task carrying the item, host, environment and
        // tracker.
        for (item in list) {
            val accent = if (item.done) AccentColor.Green else AccentColor.Orange
            val row = SettingsRow(
                context,
                item.title,
                if (item.done) null else item.detail,
                if (item.done) "Done" else item.actionLabel,
                if (item.done) R.drawable.ic_check else R.drawable.ic_clock,
                accent,
                if (item.done) TrailingNone else TrailingChevron,
                onClick = if (item.done) null else OdooTask(onOpen, item, host, environment, m, onChanged, 6),
            )
            card.addRow(row)
        }

        return card
    }

}
