/*
 * Builds three settings pages as one Page, and tab picks the content: 0 gives the records panel, 1
 * the smart helpers, and any other value the replies list. build stores the Navigator and
 * initialises the service the page reads. It then wraps a HeaderBar around the page, keeps the
 * bar's content layout as body and fills it through the matching build method. Each build method
 * clears body first and reads current values from its stores, so onShow can call it again to
 * refresh the page without stacking duplicate views. Rows get action objects bound to this page, a
 * store or the context, and the companion helpers append spacers, dividers and toggle rows to
 * body.
 */
package overlay

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.view.View
import android.widget.LinearLayout
import app.action.ContactViews
import app.action.NavigationAction
import app.action.PrefBooleanSetter
import app.action.QuietDialogAction
import app.action.ResetAction
import app.action.StarterRepliesReset
import app.action.StatusSetter
import app.action.TimeSetAdapter
import app.action.WidgetPinAction
import app.dispatch.AppServices
import app.activity2.DigestKind
import app.activity2.DigestNotifier
import app.calls.AssistActions
import app.companies.ActionDispatcher
import app.form.SettingsTransform
import app.odoo.sync.ContextManager
import app.odoo.sync.ContextSettings
import app.odoo.sync.DisplayMode
import app.odoo.sync.ItemKind
import app.odoo.sync.RailSide
import app.odoo.sync.RecordKind
import app.reminder.ReminderScheduler
import app.rules.CountSummary
import app.ui.ActionDispatcher5
import app.ui.ActionLambda3
import app.ui.BlockLayout
import app.ui.LambdaDispatcher
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui3.AccentColor
import app.ui3.ChipGroupView
import app.ui3.HeaderBar
import app.ui3.IconColor
import app.ui3.LabeledEditField
import app.ui3.RowGroupView
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TaskRunner
import app.ui3.TextStyle2
import app.ui3.ToggleState
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneLayout
import app.ui3.ValueMapper
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconButtons
import app.util.IconResolver
import app.util.TimeFormat
import com.synoria.capture.R
import com.synoria.capture.assist.AssistCapture
import com.synoria.capture.ui.MainActivity
import app.media.UiHelpers

/**
 * One instance serves one tab for its whole life. tab is a val, so getTitle, build and onShow
 * always take the same branch for a given instance.
 */
class PanelScreen(val tab: Int) : Page() {

    /**
     * Set in build before body. Every builder and dialog method reads it, so calling
     * buildRecordsPanel, showTimePicker or setNotificationsEnabled before build throws
     * UninitializedPropertyAccessException.
     */
    lateinit var host: Navigator
    /**
     * The HeaderBar's content layout, which holds every row of the page, including those added by
     * the companion helpers through their screen argument. onShow tests it with isInitialized, so
     * a show before build does nothing.
     */
    lateinit var body: LinearLayout

    /**
     * Any tab other than 0 or 1 is titled Replies, matching the else branches of build and onShow.
     */
    override fun getTitle(): String = when (tab) {
        0 -> "Records panel"
        1 -> "Smart helpers"
        else -> "Replies"
    }

    /**
     * Each branch assigns host before its builder runs, because the builders read
     * host.getContext(). Tab 0 initialises ContextManager and the other tabs initialise
     * AppServices before the builder reads settings from them. The HeaderBar created here is the
     * page's root view.
     */
    override fun build(host: Navigator): View {
        return when (tab) {
            0 -> {
                this.host = host
                ContextManager.init(host.getContext())
                val context = host.getContext()
                // The Records and Helpers pages put a MenuAction in the header. The Replies page
                // passes a back callback and an add button instead.
                val menu = MenuAction(host, 16)
                val com0 = HeaderBar(
                    context,
                    "Records panel",
                    menu
                )
                // body must be set before buildRecordsPanel runs, since that method clears and
                // fills it.
                body = com0.content
                buildRecordsPanel()
                com0
            }
            1 -> {
                this.host = host
                AppServices.init(host.getContext())
                val context = host.getContext()
                // Same pattern as tab 0, but AppServices is initialised instead of ContextManager,
                // because the helpers page reads the helper, notification, reminder and learned
                // stores.
                val menu = MenuAction(host, 27)
                val com0_1 = HeaderBar(
                    context,
                    "Smart helpers",
                    menu
                )
                body = com0_1.content
                buildHelpersPanel()
                com0_1
            }
            else -> {
                this.host = host
                val context = host.getContext()
                AppServices.init(context)

                // Both navigation actions are created once per build. The header's back lambda and
                // the plus icon invoke them on tap.
                val back = NavigationAction(host, 0)
                val addAction = NavigationAction(host, 1)
                // A single icon button tinted with the current theme's primary text colour, placed
                // on the header's side.
                val side: List<View> = listOf(
                    IconButtons.createIconButton(
                        context,
                        R.drawable.ic_plus,
                        "Add a reply",
                        DesignSettings.getThemeColorsFor(context).textPrimary,
                        addAction
                    )
                )

                val com2 = HeaderBar(context, "Replies", { back.invoke() }, side)
                // body is taken from the Replies header before buildRepliesPanel, which relies on
                // it.
                body = com2.content
                buildRepliesPanel()
                com2
            }
        }
    }

    /**
     * Reads the context settings once into o0_ and renders every control from that snapshot. A
     * control therefore shows a changed value only after the page is rebuilt, for example by
     * onShow. Removing all views first keeps a rebuild from appending a second copy of the page.
     */
    fun buildRecordsPanel() {
        val context = host.getContext()
        val o0_ = ContextManager.settings.loadContextSettings()
        // autoShow drives both the selected segment and the footnote text shown below it.
        val mVar = o0_.autoShow
        body.removeAllViews()
        val q2 = ViewFactory.createTextWithEllipsis(
            context,
            "When you tap Find Records (or the scan icon), the app looks in your Odoo for the phone " +
                "numbers and e-mail addresses on that screen and shows every lead, applicant, ticket, " +
                "task, quotation and meeting of that contact, so you update the record that exists " +
                "instead of searching.",
            TextStyle2.Subhead,
            DesignSettings.getThemeColorsFor(context).textSecondary,
            0
        )
        body.addView(
            q2,
            ViewFactory.createLayoutParams(
                0, 0, null, null,
                null, null, null, 255
            )
        )
        // addSpacer adds to this page's body, which build has already set.
        addSpacer(8, context, this)

        // The warning appears only while the assistant capture is not ready. Once it becomes
        // ready, the next rebuild drops the banner.
        if (!AssistCapture.ready(context)) {
            val banner = ToneBanner(
                context,
                Tone.Warning,
                "Digital assistant needed",
                "The panel reads the screen through Android's digital assistant, one tap at a time. " +
                    "Set Quick Capture as your digital assistant in Settings > Capture. Without it the " +
                    "panel can only look up the pop-up's own text.",
                48
            )
            body.addView(
                banner,
                ViewFactory.createLayoutParams(
                    0, 0, null, null,
                    null, null, null, 255
                )
            )
        }

        val com4 = RowGroupView(14, context, null, null)
        // The On/Off value is read from the private shared preferences file oqc_wa_auto, key on,
        // and shows Off when the key was never written. It is not part of ContextSettings, so o0_
        // has no say in it.
        val com1 = SettingsRow(
            context,
            "WhatsApp auto-read",
            null,
            if (context.applicationContext.getSharedPreferences("oqc_wa_auto", 0).getBoolean("on", false)) "On" else "Off",
            R.drawable.ic_chat,
            AccentColor.Green,
            StateFlag.INACTIVE,
            false,
            onClick = ActionDispatcher5(9, this)
        )
        com4.addRow(com1)
        body.addView(
            com4,
            ViewFactory.createLayoutParams(
                0, 0, context, 8,
                null, null, null, 243
            )
        )
        addSpacer(16, context, this)

        // Every option row in this method gets the current setting as its checked state and an
        // action object bound to this page as its change handler.
        val o0_2 = RowGroupView(12, context, "Panel", null)
        val color = AccentColor.Gray
        val i3 = R.drawable.ic_list
        val o1 = o0_.enabled

        // The master switch is drawn like the others. Nothing in this method greys out or hides
        // the rows below when it is off.
        val com1_1 = createOptionRow(
            context,
            "Show Odoo records for the contact",
            "Turn the whole feature off here",
            i3,
            color,
            o1,
            ActionDispatcher(this, 16)
        )
        o0_2.addRow(com1_1)

        val com1_2 = createOptionRow(
            context,
            "\"Existing in Odoo\" in the side rail pop-up",
            "Matches at the top of the pop-up, one tap to add to or update them",
            R.drawable.ic_list,
            AccentColor.Gray,
            o0_.popupStrip,
            ActionDispatcher(this, 17)
        )
        o0_2.addRow(com1_2)

        val com1_3 = createOptionRow(
            context,
            "Show types with 0",
            "Chips like \"Task 0\" so you see what is not there",
            R.drawable.ic_check,
            AccentColor.Green,
            o0_.showEmptyTypes,
            ActionDispatcher(this, 18)
        )
        o0_2.addRow(com1_3)

        body.addView(o0_2)
        addSpacer(8, context, this)

        // A separate group holding the manual entry switch, read from o0_.manualEntry like the
        // rest.
        val o0_3 = RowGroupView(12, context, "Advanced", null)
        val color2 = AccentColor.Gray
        val i4 = R.drawable.ic_edit
        val o2 = o0_.manualEntry

        val com1_4 = createOptionRow(
            context,
            "Allow manual number entry",
            "Adds an Enter number sheet to the card. Off: the card is fully automatic",
            i4,
            color2,
            o2,
            ActionDispatcher(this, 19)
        )
        o0_3.addRow(com1_4)

        body.addView(o0_3)
        addSpacer(8, context, this)

        val q3 = ViewFactory.createTextWithEllipsis(
            context, "Show the panel after a scan", TextStyle2.SubheadStrong,
            DesignSettings.getThemeColorsFor(context).textPrimary, 0
        )
        body.addView(
            q3,
            ViewFactory.createLayoutParams(
                0, 0, context, 8,
                6, null, null, 227
            )
        )

        // Labels follow the enum ordinal, so DisplayMode constants must stay in the order Always,
        // If found, Never. A fourth constant would reach the throwing branch and stop the page
        // from building.
        val labels = DisplayMode.values().map { it: DisplayMode ->
            when (it.ordinal) {
                0 -> "Always"
                1 -> "If found"
                2 -> "Never"
                else -> throw NoWhenBranchMatchedException()
            }
        }
        // mVar is itself a DisplayMode, so indexOf finds it. With autoShow at the second constant,
        // g is 1 and If found is preselected.
        val g = DisplayMode.values().indexOf(mVar)
        val segmentedControl = SegmentedControl(
            context, labels, g,
            LambdaDispatcher(25, this)
        )
        body.addView(
            segmentedControl,
            ViewFactory.createLayoutParams(
                0, 0, null, null,
                null, null, null, 255
            )
        )

        // The footnote shows the description of the stored mode, not of a segment tapped later. It
        // changes only when the page is rebuilt.
        val q4 = ViewFactory.createTextWithEllipsis(
            context, mVar.description, TextStyle2.Footnote,
            DesignSettings.getThemeColorsFor(context).textSecondary, 0
        )
        body.addView(
            q4,
            ViewFactory.createLayoutParams(
                0, 0, context, 6,
                null, null, null, 243
            )
        )

        val q5 = ViewFactory.createTextWithEllipsis(
            context, "Fold to the thin tab after", TextStyle2.SubheadStrong,
            DesignSettings.getThemeColorsFor(context).textPrimary, 0
        )
        body.addView(
            q5,
            ViewFactory.createLayoutParams(
                0, 0, context, 14,
                6, null, null, 227
            )
        )
        // Entry i of this list pairs with chip label i, and 0 seconds stands for Stay open. For
        // collapseSec 30, indexOf gives 2 and the 30 s chip is selected. The same list goes to
        // FoldDelayAction, so labels and values must be reordered together.
        val asList = listOf(5, 12, 30, 0)
        // An unknown value selects "12 s"
        val foldIndex = asList.indexOf(o0_.collapseSec)
        // Exactly one chip index is passed as the selection: the matched index, or 1 when
        // collapseSec is not in the list.
        val q6 = ChipGroupView(
            context,
            listOf("5 s", "12 s", "30 s", "Stay open"),
            setOf(if (foldIndex < 0) 1 else foldIndex),
            false,
            FoldDelayAction(this, asList)
        )
        body.addView(
            q6,
            ViewFactory.createLayoutParams(
                0, 0, null, null,
                null, null, null, 255
            )
        )
        addSpacer(16, context, this)

        // The subtitle describes the lookup; the rows below only record which kinds are wanted.
        val o0_4 = RowGroupView(
            8,
            context,
            "Look for",
            "Only what your Odoo user may read is asked for. A type that is not installed in your Odoo is skipped."
        )
        // Seven kinds in display order. Each row is checked when its kind is already in o0_.kinds,
        // and its LambdaDispatcher is given that kind.
        val listArray = listOf(
            Pair(RecordKind.LEAD, "Leads and opportunities"),
            Pair(RecordKind.APPLICANT, "Applicants"),
            Pair(RecordKind.TICKET, "Tickets"),
            Pair(RecordKind.TASK, "Tasks"),
            Pair(RecordKind.QUOTE, "Quotations"),
            Pair(RecordKind.INVOICE, "Unpaid invoices"),
            Pair(RecordKind.EVENT, "Meetings")
        )
        for (i in listArray) {
            val kind = i.first
            val label = i.second
            val com1_ = createOptionRow(
                context,
                label,
                null,
                R.drawable.ic_check,
                AccentColor.Green,
                o0_.kinds.contains(kind),
                LambdaDispatcher(this, kind)
            )
            o0_4.addRow(com1_)
        }
        body.addView(o0_4)
        addSpacer(16, context, this)

        val o0_5 = RowGroupView(
            8,
            context,
            "Side rail",
            "A thin handle on the screen edge. Slide it in and 4-5 large icons appear. It hides " +
                "together with the side rail (video, landscape, calls). Press and hold the handle to move it."
        )
        val colorF = AccentColor.Gray
        val iconList = R.drawable.ic_list
        val bool = o0_.railOn

        // Rail visibility comes from o0_.railOn. The side and icon controls below are built
        // whether or not it is on.
        val com1_5 = createOptionRow(
            context,
            "Show the side rail",
            null,
            iconList,
            colorF,
            bool,
            ActionDispatcher(this, 13)
        )
        o0_5.addRow(com1_5)
        body.addView(o0_5)
        addSpacer(8, context, this)

        // Only RailSide.LEFT selects segment 0. Any other value shows Right edge as selected.
        val segmentedControl2 = SegmentedControl(
            context,
            listOf("Left edge", "Right edge"),
            if (o0_.railSide == RailSide.LEFT) 0 else 1,
            ActionDispatcher(this, 14)
        )
        body.addView(
            segmentedControl2,
            ViewFactory.createLayoutParams(
                0, 0, null, null,
                null, null, null, 255
            )
        )
        addSpacer(8, context, this)

        val o0_6 = RowGroupView(12, context, "Rail icons (up to 5)", null)
        // Hidden kinds are dropped and the rest keep enum order. Each row takes its label and icon
        // from the kind, is checked when the kind is in railItems, and hands the kind to
        // ActionLambda3.
        val values = ItemKind.values()
        val list = ArrayList<ItemKind>()
        for (item in values) {
            if (!item.hidden) list.add(item)
        }
        for (fine2 in list) {
            val railRow = createOptionRow(
                context,
                fine2.label,
                null,
                IconResolver.iconResourceByName(fine2.iconName),
                AccentColor.Gray,
                o0_.railItems.contains(fine2),
                ActionLambda3(this, 11, fine2)
            )
            o0_6.addRow(railRow)
        }
        body.addView(o0_6)
        addSpacer(16, context, this)

        val q7 = ViewFactory.createTextWithEllipsis(
            context, "Ignore my own numbers", TextStyle2.SubheadStrong,
            DesignSettings.getThemeColorsFor(context).textPrimary, 0
        )
        body.addView(
            q7,
            ViewFactory.createLayoutParams(
                0, 0, context, null,
                6, null, null, 235
            )
        )
        val k0 = LabeledEditField(context, "My numbers and e-mails, separated by commas")
        // Numbers come first, then e-mails, joined by a comma and a space. Two numbers and one
        // e-mail therefore fill the field with three comma-separated entries.
        val concat = o0_.ownNumbers + o0_.ownEmails
        k0.setText(concat.joinToString(", "))
        k0.helper = "These are never looked up. Useful in a chat with yourself or in your e-mail signature."
        val ownChanged = ActionDispatcher(this, 15)
        // Each edit of the field's text is passed to ownChanged, the ActionDispatcher built just
        // above.
        k0.observeText { ownChanged(it) }
        body.addView(
            k0,
            ViewFactory.createLayoutParams(
                0, 0, null, null,
                null, null, null, 255
            )
        )
        addSpacer(24, context, this)

        // Static text only. No setting is read or written by this banner.
        val banner2 = ToneBanner(
            context,
            Tone.Info,
            "Your privacy",
            "Find Records reads only the customer's identity: the name and number (on WhatsApp the " +
                "header of the chat or a contact's profile, never the messages). New record reads the " +
                "whole visible screen once, only when you tap; it is kept in memory and stored only in " +
                "the record you save. The screenshot is taken once and thrown away unless you save it " +
                "with the record.",
            48
        )
        body.addView(
            banner2,
            ViewFactory.createLayoutParams(
                0, 0, null, null,
                null, null, null, 255
            )
        )
        addSpacer(24, context, this)
    }

    /**
     * Rebuilds the helpers page from two stores. Helper switches read recentsPrefs and default to
     * on, while notification switches read settingsStore and default to off. All values are read
     * at build time, so a rebuild from onShow refreshes them. Five titled groups are separated by
     * addFooterDivider.
     */
    fun buildHelpersPanel() {
        val context = host.getContext()
        val recentsPrefs = AppServices.helperPrefs()
        val settingsStore = AppServices.notifySettings()
        body.removeAllViews()
        val q = ContactViews.createText(
            context,
            "Little helpers that save you typing. Each one can be switched off. Everything they " +
                "learn stays on this phone.", TextStyle2.Subhead, true
        )
        body.addView(q, ContactViews.createLayoutParamsDefaults(0, 0, 28, context, 0))
        addFooterDivider(this, context)

        // Section 1: While you capture
        val com4 = RowGroupView(12, context, "While you capture", null)

        // Each helper switch reads its own sh_ key, defaulting to true, and gets a
        // PrefBooleanSetter on recentsPrefs with a per-row index. The Today card row is the
        // exception: it passes ActionLambda3 with the context.
        val com1 = createSwitchRow(
            context,
            "Suggest what to create",
            "\"Looks like a CV\": one tap switches to Applicant, Ticket or Lead; it never saves or switches by itself",
            R.drawable.ic_sparkle,
            AccentColor.Purple,
            recentsPrefs.prefs.getBoolean("sh_suggest_type", true),
            PrefBooleanSetter(recentsPrefs, 2)
        )
        com4.addRow(com1)

        val com1_2 = createSwitchRow(
            context,
            "Follow-up suggestions",
            "\"Call tomorrow 5 pm\" understood from the chat (English, Hindi, Gujarati), " +
                "plus one-tap times",
            R.drawable.ic_calendar,
            AccentColor.Red,
            recentsPrefs.prefs.getBoolean("sh_followup", true),
            PrefBooleanSetter(recentsPrefs, 0)
        )
        com4.addRow(com1_2)

        val com1_3 = createSwitchRow(
            context,
            "Learned defaults",
            "Fills empty fields (stage, salesperson, tags...) like last time and says why",
            R.drawable.ic_wand,
            AccentColor.Gray,
            recentsPrefs.prefs.getBoolean("sh_learned", true),
            PrefBooleanSetter(recentsPrefs, 1)
        )
        com4.addRow(com1_3)

        val com1_4 = createSwitchRow(
            context,
            "Undo after saving",
            "A 6-second Undo that removes only the record just created",
            R.drawable.ic_close,
            AccentColor.Orange,
            recentsPrefs.prefs.getBoolean("sh_undo", true),
            PrefBooleanSetter(recentsPrefs, 3)
        )
        com4.addRow(com1_4)

        val com1_5 = createSwitchRow(
            context,
            "Save and next",
            "Extra button, and \"Add the next screen to this lead\"",
            R.drawable.ic_plus,
            AccentColor.Green,
            recentsPrefs.prefs.getBoolean("sh_flow", true),
            PrefBooleanSetter(recentsPrefs, 4)
        )
        com4.addRow(com1_5)

        val com1_6 = createSwitchRow(
            context,
            "Reply templates",
            "Copy a ready answer, optionally open the WhatsApp chat",
            R.drawable.ic_chat,
            AccentColor.Green,
            recentsPrefs.prefs.getBoolean("sh_templates", true),
            PrefBooleanSetter(recentsPrefs, 5)
        )
        com4.addRow(com1_6)

        // A plain tap row with no value and no switch. WidgetPinAction also serves the widget and
        // demo rows further down with other indexes.
        val com2 = SettingsRow(
            context,
            "Edit my replies",
            null,
            null as String?,
            R.drawable.ic_edit,
            AccentColor.Gray,
            StateFlag.INACTIVE,
            false,
            onClick = WidgetPinAction(this, 2)
        )
        com4.addRow(com2)

        body.addView(com4)
        addFooterDivider(this, context)

        // Section 2: On Home and in Find
        val com4_2 = RowGroupView(12, context, "On Home and in Find", null)

        // Unlike its neighbours, this switch hands its change to ActionLambda3 built from
        // recentsPrefs and the context.
        val com1_7 = createSwitchRow(
            context,
            "Today card",
            "What needs you now, one button per row",
            R.drawable.ic_sun,
            AccentColor.Orange,
            recentsPrefs.prefs.getBoolean("sh_today", true),
            ActionLambda3(recentsPrefs, 14, context)
        )
        com4_2.addRow(com1_7)

        val com1_8 = createSwitchRow(
            context,
            "Progress line",
            "\"This week: 14 leads captured...\" with the assumption shown",
            R.drawable.ic_list,
            AccentColor.Gray,
            recentsPrefs.prefs.getBoolean("sh_progress", true),
            PrefBooleanSetter(recentsPrefs, 6)
        )
        com4_2.addRow(com1_8)

        AppServices.init(context)
        // Counts only active reminders whose atMs is still ahead of the current clock, so one
        // already due is left out. Three future reminders give 3 waiting; none gives None waiting.
        val active = ReminderScheduler.store.activeSorted().count { it.atMs > System.currentTimeMillis() }

        val statusStr = if (active == 0) "None waiting" else "$active waiting"
        val reminderText = "Rings at the time of a follow-up (\"Call at 10:00\") or when you tap " +
            "Remind me later. May be a few minutes late; after a phone restart they come back " +
            "when the app next runs. " + statusStr

        // The switch state comes from ReminderScheduler.isEnabled, not from the helper
        // preferences, and AssistActions receives its changes.
        val com1_9 = createSwitchRow(
            context,
            "Time reminders",
            reminderText,
            R.drawable.ic_clock,
            AccentColor.Orange,
            ReminderScheduler.isEnabled(context),
            AssistActions(context, 6)
        )
        com4_2.addRow(com1_9)

        val com1_10 = createSwitchRow(
            context,
            "Missed calls from your leads",
            "Only when phone calls are switched on in Settings",
            R.drawable.ic_phone,
            AccentColor.Green,
            recentsPrefs.prefs.getBoolean("sh_missed", true),
            PrefBooleanSetter(recentsPrefs, 7)
        )
        com4_2.addRow(com1_10)

        val com1_11 = createSwitchRow(
            context,
            "People lately in Find",
            "Call, WhatsApp or schedule from a search result",
            R.drawable.ic_search,
            AccentColor.Indigo,
            recentsPrefs.prefs.getBoolean("sh_quickfind", true),
            PrefBooleanSetter(recentsPrefs, 8)
        )
        com4_2.addRow(com1_11)

        // Reads its state through showRecents() on recentsPrefs rather than a direct getBoolean
        // like the other rows.
        val com1_12 = createSwitchRow(
            context,
            "Remember recent people",
            "Names and numbers of leads you captured or opened, on this phone only",
            R.drawable.ic_person,
            AccentColor.Blue,
            recentsPrefs.showRecents(),
            PrefBooleanSetter(recentsPrefs, 9)
        )
        com4_2.addRow(com1_12)

        body.addView(com4_2)
        addFooterDivider(this, context)

        // Section 3: Notifications
        val com4_3 = RowGroupView(
            8,
            context,
            "Notifications (all off until you switch them on)",
            "At most 2 a day in total, never in the quiet hours, nothing when there is nothing " +
                "to say, and every one has a \"Stop these\" button. After the phone restarts, " +
                "open the app once so the times are planned again."
        )

        // Notification switches read n_ keys that default to false, matching the group title. Each
        // one uses StatusSetter bound to this page with its own index.
        val com1_13 = createSwitchRow(
            context,
            "Morning summary",
            "\"3 follow-ups today, 1 overdue\"",
            R.drawable.ic_bell,
            AccentColor.Red,
            settingsStore.prefs.getBoolean("n_morning", false),
            StatusSetter(this, 1)
        )
        com4_3.addRow(com1_13)

        val icon11 = R.drawable.ic_clock
        // The stored minute value is formatted by TimeFormat, and tapping the row opens a
        // QuietDialogAction built with the store, the context and this page.
        val q8 = TimeFormat.format(settingsStore.getMorningMinute())
        val g3 = QuietDialogAction(this, settingsStore, context, 2)
        val com2_2 = SettingsRow(
            context,
            "Morning time",
            null,
            q8,
            icon11,
            AccentColor.Orange,
            IconColor,
            false,
            onClick = g3
        )
        com4_3.addRow(com2_2)

        val com1_14 = createSwitchRow(
            context,
            "Evening wrap-up",
            "What you got done today",
            R.drawable.ic_moon,
            AccentColor.Indigo,
            settingsStore.prefs.getBoolean("n_evening", false),
            StatusSetter(this, 2)
        )
        com4_3.addRow(com1_14)

        // Evening time uses the same row layout as the morning one and shares icon11, with its own
        // QuietDialogAction index.
        val q9 = TimeFormat.format(settingsStore.getEveningMinute())
        val g4 = QuietDialogAction(this, settingsStore, context, 3)
        val com2_3 = SettingsRow(
            context,
            "Evening time",
            null,
            q9,
            icon11,
            AccentColor.Orange,
            IconColor,
            false,
            onClick = g4
        )
        com4_3.addRow(com2_3)

        val com1_15 = createSwitchRow(
            context,
            "Weekly summary",
            "Monday morning: last week in numbers",
            R.drawable.ic_list,
            AccentColor.Gray,
            settingsStore.prefs.getBoolean("n_weekly", false),
            StatusSetter(this, 3)
        )
        com4_3.addRow(com1_15)

        // staleDays fills the example sentence. The value row below reads getStaleDays again from
        // the same store.
        val staleDays = settingsStore.getStaleDays()
        val msg2 = "\"4 leads have had no activity for $staleDays days\""
        val com1_16 = createSwitchRow(
            context,
            "Quiet leads",
            msg2,
            R.drawable.ic_tray,
            AccentColor.Red,
            settingsStore.prefs.getBoolean("n_stale", false),
            StatusSetter(this, 0)
        )
        com4_3.addRow(com1_16)

        val q10 = "${settingsStore.getStaleDays()} days"
        val iconCalendar = R.drawable.ic_calendar
        val g5 = QuietDialogAction(context, settingsStore, this, 0)
        val com2_4 = SettingsRow(
            context,
            "Quiet means no activity for",
            null,
            q10,
            iconCalendar,
            AccentColor.Red,
            IconColor,
            false,
            onClick = g5
        )
        com4_3.addRow(com2_4)

        val quietHours = settingsStore.getQuietHours()
        // Equal start and end minutes mean quiet hours are off. Otherwise the range is read from
        // the raw n_quiet_start and n_quiet_end preferences with their defaults and clamped into
        // 0..1439 before formatting. A stored -5 is therefore shown as 0 and 2000 as 1439.
        val quietStartStr = if (quietHours.startMin == quietHours.endMin) {
            "Off"
        } else {
            TimeFormat.format(settingsStore.prefs.getInt(1260, "n_quiet_start").coerceIn(0, 1439)) +
                " - " +
                TimeFormat.format(settingsStore.prefs.getInt(480, "n_quiet_end").coerceIn(0, 1439))
        }
        val iconMoon = R.drawable.ic_moon
        val g6 = QuietDialogAction(context, settingsStore, this, 1)
        val com2_5 = SettingsRow(
            context,
            "Quiet hours",
            null,
            quietStartStr,
            iconMoon,
            AccentColor.Gray,
            IconColor,
            false,
            onClick = g6
        )
        com4_3.addRow(com2_5)

        body.addView(com4_3)
        addFooterDivider(this, context)

        // Section 4: Home screen
        val com4_4 = RowGroupView(12, context, "Home screen", null)

        // The widget and demo rows are plain tap rows that differ from Edit my replies only in the
        // WidgetPinAction index.
        val com2_6 = SettingsRow(
            context,
            "Add the widget",
            "\"+ New capture\" and \"Today: N due\" on your home screen",
            null as String?,
            R.drawable.ic_grid,
            AccentColor.Purple,
            StateFlag.INACTIVE,
            false,
            onClick = WidgetPinAction(this, 0)
        )
        com4_4.addRow(com2_6)

        val com2_7 = SettingsRow(
            context,
            "Try the demo",
            "Practice the whole flow with sample data. Nothing is sent anywhere.",
            null as String?,
            R.drawable.ic_play,
            AccentColor.Green,
            StateFlag.INACTIVE,
            false,
            onClick = WidgetPinAction(this, 1)
        )
        com4_4.addRow(com2_7)

        body.addView(com4_4)
        addFooterDivider(this, context)

        // Section 5: What the app learned
        val value3 = AppServices.learnedStore()
        // h selects the current connection's entry inside the learned store's conns object.
        val h = AppServices.connectionKey()
        // Counts customer scopes ("c:" keys) and learned fields for the current connection
        val q11 = synchronized(value3) {
            val opt = value3.loadRoot().getJSONObject("conns").optJSONObject(h)
            if (opt == null) {
                CountSummary(0, 0)
            } else {
                var customers = 0
                var facts = 0
                val typesObj = opt.getJSONObject("types")
                val typeKeys = typesObj.keys()
                while (typeKeys.hasNext()) {
                    val scopes = typesObj.getJSONObject(typeKeys.next()).getJSONObject("scopes")
                    val scopeKeys = scopes.keys()
                    while (scopeKeys.hasNext()) {
                        val scopeKey = scopeKeys.next()
                        // A scope counts as a customer only if its key starts with c:, but the f
                        // entries of every scope add to facts. For example, scopes c:a with 2
                        // fields and x with 1 give customers 1 and facts 3.
                        if (scopeKey.startsWith("c:")) {
                            customers++
                        }
                        val facObj = scopes.getJSONObject(scopeKey).optJSONObject("f")
                        facts += if (facObj != null) facObj.length() else 0
                    }
                }
                CountSummary(customers, facts)
            }
        }
        val com4_5 = RowGroupView(
            8,
            context,
            "What the app learned",
            "About 3 min saved per captured lead (typing it into Odoo by hand takes about 4, capturing about 1), " +
                "1 min per follow-up finished here and 30 s per reply copied. Rough estimates, not measured."
        )

        val facts = q11.facts
        val msg8: String
        // The message depends on facts alone, so customers without facts still show Nothing yet.
        // One customer and 3 facts read 1 customer, 3 habits. The plural s is dropped only for a
        // count of exactly 1.
        if (facts == 0) {
            msg8 = "Nothing yet"
        } else {
            val customers = q11.customers
            val w1 = if (customers == 1) "" else "s"
            val w2 = if (facts == 1) "" else "s"
            val sbMsg = StringBuilder()
            sbMsg.append(customers)
            sbMsg.append(" customer")
            sbMsg.append(w1)
            sbMsg.append(", ")
            sbMsg.append(facts)
            sbMsg.append(" habit")
            sbMsg.append(w2)
            msg8 = sbMsg.toString()
        }
        // An info row with no value, no icon and no click handler. It only shows the counted
        // summary.
        val com2_8 = SettingsRow(
            context,
            msg8,
            "Stage, salesperson, tags and follow-up habits you chose before. Sealed on this phone.",
            null as String?,
            null as Int?,
            AccentColor.Purple,
            IconColor,
            false
        )
        com4_5.addRow(com2_8)

        // The three reset rows are built alike and differ only in the index passed to ResetAction,
        // together with the context and this page.
        val com2_9 = SettingsRow(
            context,
            "Forget what the app learned",
            null,
            null as String?,
            R.drawable.ic_trash,
            AccentColor.Red,
            StateFlag.INACTIVE,
            false,
            onClick = ResetAction(0, context, this)
        )
        com4_5.addRow(com2_9)

        val com2_10 = SettingsRow(
            context,
            "Reset my progress numbers",
            null,
            null as String?,
            R.drawable.ic_list,
            AccentColor.Gray,
            StateFlag.INACTIVE,
            false,
            onClick = ResetAction(1, context, this)
        )
        com4_5.addRow(com2_10)

        val com2_11 = SettingsRow(
            context,
            "Switch all helpers off",
            null,
            null as String?,
            R.drawable.ic_close,
            AccentColor.Gray,
            StateFlag.INACTIVE,
            false,
            onClick = ResetAction(2, context, this)
        )
        com4_5.addRow(com2_11)

        body.addView(com4_5)
    }

    /**
     * Lists the reply templates from AppServices.replies in the order returned. Each row's
     * subtitle joins the template's variant keys with a middle dot through ValueMapper and adds a
     * use count when it is positive. An empty list shows a placeholder block instead of the group.
     * The Add reply and Restore buttons are added in both cases.
     */
    fun buildRepliesPanel() {
        val context = host.getContext()
        body.removeAllViews()
        val q12 = ContactViews.createText(
            context,
            "Short answers you can copy in one tap. Use {name}, {company}, {product} and {me}; " +
                "text in [square brackets] is left out when it has nothing to fill in. These stay on this phone.",
            TextStyle2.Subhead, true
        )
        body.addView(q12, ContactViews.createLayoutParamsDefaults(0, 0, 28, context, 0))

        val list = AppServices.replies().getTemplates()
        val com4 = RowGroupView(14, context, null, null)
        for (g2 in list) {
            // ValueMapper is cast to the function type joinToString expects. A template with one
            // variant key shows a single label with no separator.
            val msg10 = g2.variants.keys.joinToString(" · ", transform = ValueMapper(12) as (Any?) -> CharSequence)
            val uses = g2.uses
            val s3: String
            // Only a positive count adds text. uses 4 gives " · used 4×", and uses 0 adds nothing.
            if (uses > 0) {
                val sb4 = StringBuilder(" · used ")
                sb4.append(uses)
                sb4.append("×")
                s3 = sb4.toString()
            } else {
                s3 = ""
            }
            // Tapping a row runs TaskRunner with this page and that template.
            val row2 = SettingsRow(
                context,
                g2.title,
                msg10 + s3,
                null as String?,
                null as Int?,
                AccentColor.Purple,
                StateFlag.INACTIVE,
                false,
                onClick = TaskRunner(this, 12, g2)
            )
            com4.addRow(row2)
        }

        // The row group has already been built by the loop. When the list is empty it is simply
        // never attached.
        if (list.isEmpty()) {
            val tone = ToneLayout(context, null, 0, 2)
            val block = BlockLayout(
                context,
                R.drawable.ic_chat,
                "No replies",
                "Add one, or bring back the starter set.",
                null as String?,
                null
            )
            tone.addView(block)
            body.addView(tone, ContactViews.createLayoutParamsDefaults(0, 0, 28, context, 16))
        } else {
            body.addView(com4, ContactViews.createLayoutParamsDefaults(0, 0, 28, context, 16))
        }

        // Both buttons use StarterRepliesReset bound to this page: index 0 for Add reply and index
        // 1 for Restore.
        val q13 = ButtonFactory.filledButton(
            context, "Add reply", R.drawable.ic_plus,
            StarterRepliesReset(this, 0)
        )
        body.addView(q13, ContactViews.createLayoutParamsDefaults(0, 0, 28, context, 16))

        val textButton = ButtonFactory.textButton(
            context, "Restore", null,
            StarterRepliesReset(this, 1)
        )
        body.addView(textButton, ContactViews.createLayoutParamsDefaults(0, 0, 28, context, 4))
    }

    /**
     * Rebuilds the current tab so values changed elsewhere appear when the page is shown again.
     * Before build has run, body is uninitialized and nothing happens. build sets host before
     * body, so an initialized body also means host is usable.
     */
    override fun onShow() {
        when (tab) {
            0 -> { if (::body.isInitialized) buildRecordsPanel() }
            1 -> { if (::body.isInitialized) buildHelpersPanel() }
            else -> { if (::body.isInitialized) buildRepliesPanel() }
        }
    }

    /**
     * minute is split into hour and minute, so 450 opens the dialog at 7:30. The dialog follows
     * the device's 24-hour setting, and the chosen time reaches callback through TimeSetAdapter.
     */
    fun showTimePicker(minute: Int, callback: (Any?) -> Any?) {
        val context = host.getContext()
        val dialog = TimePickerDialog(
            context,
            TimeSetAdapter { callback(it) },
            minute / 60,
            minute % 60,
            DateFormat.is24HourFormat(context)
        )
        dialog.show()
    }

    /**
     * Saves the switch for kind before anything else. Turning a kind on records n_digest_asked. If
     * notifications cannot be posted, it asks for permission through MainActivity; when the
     * context is not a MainActivity, the safe cast gives null and only the hint title is set.
     * Scheduling runs whether the kind was turned on or off.
     */
    fun setNotificationsEnabled(kind: DigestKind, enabled: Boolean) {
        val context = host.getContext()
        val settingsStore = AppServices.notifySettings()
        settingsStore.setEnabled(kind, enabled)
        if (enabled) {
            settingsStore.prefs.putBoolean("n_digest_asked", true)
            if (!DigestNotifier.canPostNotifications(context)) {
                val mainActivity = context as? MainActivity
                mainActivity?.requestNotificationPermission()
                host.setTitle("Allow notifications when Android asks, so the summary can appear.")
            }
        }
        DigestNotifier.scheduleFromNow(context)
    }

    companion object {
        @JvmStatic
        fun addSpacer(dp: Int, context: Context?, screen: PanelScreen) {
            val space = View(context)
            val heightPx = UiHelpers.dpToPx(space.context, 1, dp.toFloat()).toInt()
            val size = ViewFactory.createLayoutParams(
                1, heightPx, null, null,
                null, null, null, 252
            )
            screen.body.addView(space, size)
        }

        @JvmStatic
        fun addFooterDivider(screen: PanelScreen, context: Context?) {
            val divider = View(context)
            val lp = ContactViews.createLayoutParamsDefaults(1, 1, 16, context, 16)
            screen.body.addView(divider, lp)
        }

        @JvmStatic
        fun createOptionRow(
            context: Context,
            title: String,
            body: String?,
            icon: Int,
            accentColor: AccentColor,
            checked: Boolean,
            callback: Function1<Any?, Any?>
        ): SettingsRow {
            val toggleState = ToggleState(
                checked,
                SettingsTransform(4, callback)
            )
            return SettingsRow(
                context,
                title,
                body,
                null as String?,
                icon,
                accentColor,
                toggleState,
                false
            )
        }

        @JvmStatic
        fun createSwitchRow(
            context: Context,
            title: String,
            body: String?,
            icon: Int,
            accentColor: AccentColor,
            checked: Boolean,
            callback: Function1<Any?, Any?>
        ): SettingsRow {
            val toggleState = ToggleState(
                checked,
                SettingsTransform(5, callback)
            )
            return SettingsRow(
                context,
                title,
                body,
                null as String?,
                icon,
                accentColor,
                toggleState,
                false
            )
        }

        /** Saves the toolbar settings as [callback] transforms them. */
        @JvmStatic
        fun registerListener(callback: Function1<Any?, Any?>) {
            // The updater's result is cast to ContextSettings, so a callback returning any other
            // type fails with ClassCastException.
            ContextManager.settings.updateSettings { callback(it) as ContextSettings }
        }
    }
}
