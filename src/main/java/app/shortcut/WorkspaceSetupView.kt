/*
 * Builds a settings screen in one of two modes chosen by the constructor: a role picker that only
 * hosts a SetupView, or a workspace screen that reads CaptureHub's session state, active preset
 * and last Odoo read and lays them out as banners and grouped rows. build sets up CaptureHub for
 * the workspace screen before the base build. render clears body and rebuilds everything from the
 * current state each time. Taps either change session state through updateState and then call
 * render again, open another screen through the host navigator, or hand off to ActionDispatcher,
 * ActionDispatcher2 or SetupActionTask with a numeric code. Several rows open this same class
 * again in role-picker mode.
 */
package app.shortcut

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import app.company.CompanyContext
import app.settings2.CaptureHub
import app.sorting.RoleCatalog
import app.sorting.Suggestion
import app.sorting.SuggestionEngine
import app.ui.Navigator
import app.ui3.Accessory
import app.ui3.ChevronAccessory
import app.ui3.NoAccessory
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.lp
import app.ui3.ChipGroupView
import app.ui3.IconColor
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.lpMatch
import app.util.ButtonFactory
import com.synoria.capture.R
import java.text.DateFormat
import java.util.Date

/**
 * The workspace set-up: role, shortcuts, forms, work modes and refresh.
 * Built with a flag it shows the role picker for the current or a new work mode instead.
 */
class WorkspaceSetupView : BaseScreen {
    /** 1 for the workspace screen, 0 for the role picker. */
    val kind: Int
    /**
     * Title of the role picker; on the workspace screen it becomes the refresh row's subtitle, and
     * an empty caption gives no subtitle.
     */
    var caption: String
    /**
     * Picks the role picker's button label and is passed on to SetupView; on the workspace screen
     * a true value swaps the refresh row's label and removes its click action.
     */
    var newMode: Boolean = false

    /**
     * Workspace-screen constructor: kind 1, empty caption, newMode left false.
     */
    constructor() : super() {
        kind = 1
        caption = ""
    }

    /**
     * Role-picker constructor: kind 0, and the caption is chosen here because getTitle returns it
     * for this kind.
     */
    constructor(newMode: Boolean) : super() {
        kind = 0
        this.newMode = newMode
        caption = if (newMode) "New work mode" else "Your role"
    }

    /**
     * The role picker shows its caption, for example "New work mode" when built with true; the
     * workspace screen always shows "Workspace".
     */
    override fun getTitle(): String
        = if (kind == 0) caption else "Workspace"

    /**
     * Only the workspace screen sets up CaptureHub before the base build. The role picker's
     * render does not read CaptureHub.
     */
    override fun build(host: Navigator): View {
        if (kind == 1) {
            CaptureHub.init(host.context)
        }
        return super.build(host)
    }

    override fun onShow() {
        // the role picker does not run the base screen's show handling
        if (kind != 0) super.onShow()
    }

    override fun render() {
        // The role picker's whole body is one SetupView, whose callback calls host.back() to
        // return to the previous screen; nothing below it runs for kind 0.
        if (kind == 0) {
            body.removeAllViews()
            val label = if (newMode) "Create work mode" else "Use this setup"
            body.addView(SetupView(host, newMode, { host.back() }, null, label), lpMatch())
            return
        }

        // Each render starts from an empty body, so every callback that changes state calls
        // render() again to show the new state instead of patching views.
        body.removeAllViews()
        val t = theme
        val a = CaptureHub
        // state carries the flags and the work-mode list, ws is the active preset, and model is
        // null until something has been read from Odoo.
        val state = a.session.getWorkspaceState()
        val ws = a.session.preset
        val model = a.version()

        val ctx = context
        // runCatching turns any failure while reading the "pending" flag into false, so the banner
        // is then not shown.
        val autoRole = runCatching {
            ctx.getSharedPreferences("oqc_role_watch", Context.MODE_PRIVATE)
                .getBoolean("pending", false)
        }.getOrDefault(false)
        // While the pending flag is set, a warning banner offers the role picker, and "Not now"
        // clears the flag and re-renders so the banner and its button disappear.
        if (autoRole) {
            body.addView(
                ToneBanner(
                    context, Tone.Warning,
                    "Your Odoo access changed",
                    "Your groups in Odoo are not the ones this set-up was made for. Update setup?",
                    "Yes"
                ) {
                    body.removeAllViews()
                    host.navigateTo(WorkspaceSetupView(false))
                },
                lpMatch()
            )
            body.addView(
                ButtonFactory.textButton(context, "Not now", null) {
                    context.getSharedPreferences(
                        "oqc_role_watch", Context.MODE_PRIVATE
                    ).edit().putBoolean("pending", false).apply()
                    render()
                },
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            addSpacer(12)
        }

        // a role picked from the Odoo groups - show that hint
        val auto = state.roleAuto
        // An empty roleAuto means no automatic role hint, so only a non-empty name such as "Sales"
        // produces the "Set up for Sales" banner.
        if (auto.isNotEmpty()) {
            body.addView(
                ToneBanner(
                    context, Tone.Info,
                    "Set up for $auto",
                    "Your Odoo groups say this is your area. Not you? Change it, or keep it.",
                    "Change"
                ) {
                    // "Change" opens the role picker for the current work mode, not a new one, and
                    // leaves roleAuto as it is.
                    body.removeAllViews()
                    host.navigateTo(WorkspaceSetupView(false))
                },
                lpMatch()
            )
            body.addView(
                ButtonFactory.textButton(context, "Keep it", null) {
                    // Clearing the roleAuto hint and re-rendering removes this banner and its
                    // button; the kept role counts as asked, so the role step stays done.
                    a.session.updateState { it.copy(roleAuto = "", roleAsked = true) }
                    render()
                },
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            addSpacer(12)
        }

        // no role chosen yet: suggest one from what the Odoo access shows
        val sug: Suggestion? =
            if (!state.suggestionDismissed && ws.roles.isEmpty() && model != null) {
                SuggestionEngine.buildSuggestions(model, 3).firstOrNull()
            } else null
        if (sug != null) {
            body.addView(
                ToneBanner(
                    context, Tone.Accent, sug.reason, sug.question,
                    "Use it"
                ) {
                    // Setting suggestionDismissed as well keeps the banner from coming back after
                    // the role is applied (SetupActionTask 9 sets the role up and renders).
                    a.session.updateState { it.copy(suggestionDismissed = true) }
                    SetupActionTask(this, 9, sug)()
                },
                lpMatch()
            )
            body.addView(
                ButtonFactory.textButton(context, "Not now", null) {
                    // "Not now" sets the same dismissed flag as "Use it", so the banner stays
                    // hidden on later renders either way.
                    a.session.updateState { it.copy(suggestionDismissed = true) }
                    render()
                },
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            addSpacer(12)
        }

        // work modes: only visible once more than one exists
        val wsList = state.workspaces
        // With a single work mode there is nothing to switch between, so the heading and chips are
        // left out.
        if (wsList.size > 1) {
            val params = lpMatch()
            // The 8 dp gap is converted to pixels for this display, for example 16 px at density
            // 2.0, and truncated by toInt.
            params.bottomMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8f, ctx.resources.displayMetrics
            ).toInt()
            body.addView(
                TextStyles.createStyledText(context, "Work mode", TextStyle2.SubheadStrong, t.textColor),
                params
            )
            // If the active preset's id is not in the list, indexOfFirst returns -1 and the first
            // chip is shown as selected instead.
            val idx = wsList.indexOfFirst { it.id == ws.id }
            // The tapped chip index picks the workspace at that position in the state's list and
            // makes its id active; an empty pick changes nothing but still re-renders.
            body.addView(
                ChipGroupView(
                    context, wsList.map { it.name },
                    setOf(if (idx >= 0) idx else 0),
                    false
                ) { picked ->
                    picked.firstOrNull()?.let { i -> a.session.updateState { it.copy(activeId = it.workspaces[i].id) } }
                    render()
                },
                lpMatch()
            )
            addSpacer(20)
        }

        // role card: the current set-up in one place
        val roleTitles = ws.roles.mapNotNull { id -> RoleCatalog.findRole(id)?.label }
        val roleText = roleTitles.joinToString(" + ").ifEmpty { "Not chosen" }
        val roleGroup = RowGroupView(
            context, "Set-up: ${ws.name}",
            "The role builds your list of shortcuts for the apps you really have. "
                + "You can change every shortcut afterwards."
        )
        // Opens the role picker for the current work mode; the "Add a work mode" row below opens
        // it in new-mode form.
        roleGroup.addRow(
            SettingsRow(
                context, "Your role",
                value = roleText,
                icon = R.drawable.ic_person,
                tint = IconColor.Blue,
                accessory = ChevronAccessory,
                onClick = { host.navigateTo(WorkspaceSetupView(false)) }
            )
        )
        // The value shown is the number of shortcuts in the active preset.
        roleGroup.addRow(
            SettingsRow(
                context, "Shortcuts", "Order, names, icons, defaults",
                value = ws.shortcuts.size.toString(),
                icon = R.drawable.ic_bolt,
                tint = IconColor.Orange,
                accessory = ChevronAccessory,
                onClick = { host.navigateTo(ShortcutsPage()) }
            )
        )
        roleGroup.addRow(
            SettingsRow(
                context, "Forms", "Choose the fields of each quick card",
                icon = R.drawable.ic_sliders,
                tint = IconColor.Gray,
                accessory = ChevronAccessory,
                onClick = { host.navigateTo(FormsScreen()) }
            )
        )
        // Opens the role picker with newMode true, whose button reads "Create work mode".
        roleGroup.addRow(
            SettingsRow(
                context, "Add a work mode", "For example Sales and Recruiting on the same phone",
                icon = R.drawable.ic_plus,
                tint = IconColor.Green,
                accessory = ChevronAccessory,
                onClick = { host.navigateTo(WorkspaceSetupView(true)) }
            )
        )
        body.addView(roleGroup, lpMatch())

        // manage the current work mode
        if (wsList.size > 1) {
            addSpacer(12)
            val manageGroup = RowGroupView(context)
            manageGroup.addRow(
                SettingsRow(
                    context, "Rename \"${ws.name}\"",
                    icon = R.drawable.ic_edit,
                    tint = IconColor.Gray,
                    accessory = ChevronAccessory,
                    onClick = { host.navigateTo(SetupScreen(ws.id, ws.name)) }
                )
            )
            manageGroup.addRow(
                SettingsRow(
                    context, "Delete \"${ws.name}\"",
                    destructive = true,
                    onClick = {
                        showConfirmDialog("Delete \"${ws.name}\"?", "Its shortcuts and order go with it.", "Delete", true) {
                            // Removes the work mode by id from the list, then rebuilds the screen
                            // from the changed state.
                            a.session.updateState { s -> s.copy(workspaces = s.workspaces.filter { it.id != ws.id }) }
                            render()
                        }
                    }
                )
            )
            body.addView(manageGroup, lpMatch())
        }

        // per-company: by default every company shares the one set-up; this
        // switch gives the company you are in its own shortcuts/forms/order
        if (CompanyContext.isActive()) {
            val cname = CompanyContext.getCompanyName(CompanyContext.getCompanyId())
                .ifEmpty { "this company" }
            addSpacer(12)
            val companyGroup = RowGroupView(
                context,
                "Companies",
                "By default every company uses this one set-up. Switch this on to give " +
                    "$cname its own shortcuts, order and work modes; the other companies " +
                    "keep what they had."
            )
            // The toggle starts on when the store already holds a slot for the current company id.
            val scoped = a.session.store.hasSlot(CompanyContext.getCompanyId())
            companyGroup.addRow(
                SettingsRow(
                    context, "Separate set-up for $cname",
                    icon = R.drawable.ic_grid,
                    tint = IconColor.Purple,
                    accessory = Accessory.ToggleState(scoped) { on ->
                        if (!on) {
                            // Turning the switch off only asks first; Cancel re-renders so the
                            // switch is drawn again from hasSlot, and setCancelable(false) means
                            // the dialog can only be left through one of its two buttons.
                            android.app.AlertDialog.Builder(
                                context, android.R.style.Theme_DeviceDefault_Dialog_Alert
                            )
                                .setTitle("Remove $cname's own set-up?")
                                .setMessage(
                                    "$cname will use the shared set-up again. The shortcuts and " +
                                        "saved records of $cname stay in Odoo."
                                )
                                .setNegativeButton(context.getString(android.R.string.cancel)) { _, _ ->
                                    render()
                                }
                                .setPositiveButton("Remove") { _, _ ->
                                    // ActionDispatcher2 2 drops the company's state, tells the
                                    // listeners and renders again.
                                    ActionDispatcher2(this, 2)(false)
                                }
                                .setCancelable(false)
                                .show()
                        } else {
                            // the current state becomes the set-up of this company; both
                            // directions reload the set-up and render again.
                            ActionDispatcher2(this, 2)(true)
                        }
                    }
                )
            )
            body.addView(companyGroup, lpMatch())
        }

        addSpacer(24)
        // what the last read of Odoo found
        val snapText = if (model == null) {
            "Nothing read yet. Tap Refresh from Odoo " +
                "(it needs a connection to your Odoo)."
        } else {
            // The text is built from the last read, for example 12 entries, 4 apps and two notes
            // give "12 record types in 4 apps, read …." followed by each note on its own bullet
            // line, with the time shown in the locale's short date and time form.
            val dt = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT
            ).format(Date(model.timestamp))
            "${model.visibleEntries.size} record types in ${model.apps.size} apps, read $dt." +
                model.notes.joinToString("") { "\n• $it" }
        }
        // snapText becomes the group's description text, under the "From your Odoo" title.
        val odooGroup = RowGroupView(context, "From your Odoo", snapText)
        // Without a read the count shows "-", but the row still opens RecordTypeScreen.
        odooGroup.addRow(
            SettingsRow(
                context, "Record types", "Everything your Odoo user may create",
                value = model?.visibleEntries?.size?.toString() ?: "-",
                icon = R.drawable.ic_grid,
                tint = IconColor.Purple,
                accessory = ChevronAccessory,
                onClick = { host.navigateTo(RecordTypeScreen()) }
            )
        )
        // no refresh action while a read is running
        val onRefresh: (() -> Unit)? = if (newMode) null else ({ ActionDispatcher(this, 12)(); Unit })
        // With onRefresh null the row is shown but has no click action; otherwise a tap runs
        // ActionDispatcher with code 12.
        odooGroup.addRow(
            SettingsRow(
                context,
                if (newMode) "Reading your Odoo..." else "Refresh from Odoo",
                caption.ifEmpty { null },
                icon = R.drawable.ic_cloud,
                tint = IconColor.Purple,
                accessory = NoAccessory,
                onClick = onRefresh
            )
        )
        body.addView(odooGroup, lpMatch())

        // share a set-up: names + order only, never any login or text
        addSpacer(24)
        val shareGroup = RowGroupView(
            context,
            "Share a set-up", "A small text with names and order only. It never contains " +
                "a login, a key or any captured text."
        )
        // Sending and copying both go through ActionDispatcher, with codes 13 and 14.
        shareGroup.addRow(
            SettingsRow(
                context, "Send this set-up", "Share sheet",
                icon = R.drawable.ic_share,
                tint = IconColor.Blue,
                accessory = ChevronAccessory,
                onClick = { ActionDispatcher(this, 13)() }
            )
        )
        shareGroup.addRow(
            SettingsRow(
                context, "Copy this set-up",
                icon = R.drawable.ic_copy,
                tint = IconColor.Gray,
                accessory = NoAccessory,
                onClick = { ActionDispatcher(this, 14)() }
            )
        )
        // Import opens SetupScreen without arguments, unlike the rename row, which passes the work
        // mode's id and name.
        shareGroup.addRow(
            SettingsRow(
                context, "Import a set-up", "Paste what a colleague sent",
                icon = R.drawable.ic_tray,
                tint = IconColor.Green,
                accessory = ChevronAccessory,
                onClick = { host.navigateTo(SetupScreen()) }
            )
        )
        body.addView(shareGroup, lpMatch())

        // reset card
        addSpacer(24)
        val resetGroup = RowGroupView(context)
        // The confirmation dialog stands between the tap and the reset; Cancel has no listener and
        // only closes the dialog.
        resetGroup.addRow(
            SettingsRow(
                context, "Reset to the role's setup",
                destructive = true,
                onClick = {
                    android.app.AlertDialog.Builder(
                        context, android.R.style.Theme_DeviceDefault_Dialog_Alert
                    )
                        .setTitle("Reset the shortcuts?")
                        .setMessage(
                            "The current shortcuts of \"${ws.name}\" "
                                + "are replaced by the standard setup of your role."
                        )
                        .setNegativeButton(context.getString(android.R.string.cancel), null)
                        .setPositiveButton("Reset") { _, _ ->
                            // The shortcuts are built again from the role (ActionDispatcher 1
                            // keeps the old set-up for the undo row below).
                            ActionDispatcher(this, 1)()
                        }
                        .show()
                }
            )
        )
        // The undo row is added only while session.selectedPreset is not null, and is drawn again
        // on each render as long as that holds.
        if (a.session.selectedPreset != null) {
            resetGroup.addRow(
                SettingsRow(
                    context, "Undo the reset",
                    icon = R.drawable.ic_chevron_left,
                    tint = IconColor.Gray,
                    accessory = NoAccessory,
                    onClick = { ActionDispatcher(this, 3)() }
                )
            )
        }
        body.addView(resetGroup, lpMatch())
    }

}
