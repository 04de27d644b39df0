/*
 * Builds one of seven settings pages into the inherited body container, with pageIndex choosing
 * the page. getTitle and refresh both dispatch on pageIndex, and their else branches both lead to
 * the sound and motion page. Each page builder first clears body, then appends row groups,
 * headlines, segmented controls and spacers. Preferences are read from several stores while the
 * page is built, so the values shown are those of the last refresh. User actions go to small
 * callback objects that receive this section, and often an integer kind that tells apart rows
 * sharing one callback class.
 */
package app.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.activity.MathUtils
import app.calls.CallOverlayManager
import app.calls.SimSupport
import app.feedback.CheckmarkView
import app.form.AppSettings
import outbox.AppContainer
import outbox.PrefStore
import outbox.SharedPreferencesStore
import app.sections.SectionOpener
import app.settings2.CaptureHub
import app.ui3.AccentColor
import app.ui3.AccentPalette
import app.ui3.Accessory
import app.ui3.ChipGroupView
import app.ui3.Density
import app.ui3.IconColor
import app.ui3.NoAccessory
import app.ui3.RowGroupView
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.TextSize
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleState
import app.ui3.Tone
import app.ui3.ToneChipView
import app.ui3.ToneLayout
import app.ui3.ViewState
import app.util.AppContextHolder
import app.util.AppState
import app.util.AppearanceSection
import app.util.ButtonFactory
import app.util.ChecklistBuilder
import app.util.ChipFactory
import app.util.ConnectionStatusProvider
import app.util.DesignSettings
import app.util.IconButtons
import app.util.IconResolver
import app.util.ModelHolder
import app.util.UiState
import app.velmelor.PrefsHolder
import com.synoria.capture.R
import device.DeviceUtils
import app.media.UiHelpers
import app.view.ViewUtils

/**
 * One settings page; [pageIndex] picks which one is built.
 */
class SettingsSection(val pageIndex: Int) : DetailPage() {

    /**
     * Keep these indices in step with refresh. Any index outside 0 to 5, including a negative one,
     * gets the "Sound and motion" title, matching refresh's else branch.
     */
    override fun getTitle(): String = when (pageIndex) {
        0 -> "Advanced"
        1 -> "Theme"
        2 -> "My day and reminders"
        3 -> "Phone checks"
        4 -> "Saving"
        5 -> "Setup checklist"
        else -> "Sound and motion"
    }

    /**
     * Every page builder starts with body.removeAllViews, so calling refresh again replaces the
     * page's views instead of appending a second copy.
     */
    override fun refresh() { when (pageIndex) {
        0 -> advancedPage()
        1 -> themePage()
        2 -> dayPage()
        3 -> phonePage()
        4 -> savingPage()
        5 -> checklistPage()
        else -> feelingPage()
    } }

    /**
     * Only page 5 skips super.onShow. Every other page gets the base class's show behaviour
     * unchanged.
     */
    override fun onShow() {
        if (pageIndex == 5) {
            // The checklist is rebuilt on every show; a failure leaves the old rows.
            runCatching { refresh() }
        } else super.onShow()
    }

    // ------------------------------------------------------------------
    // Saving
    // ------------------------------------------------------------------
    private fun savingPage() {
        // Clearing first makes a rebuild idempotent; the groups below are appended in display
        // order.
        body.removeAllViews()
        addSubhead("What happens after you tap Save.")
        val ctx = context
        RowGroupView(ctx, "When I tap Save",
            "Saving is always instant. If Odoo cannot be reached, the record waits on this phone and is sent later; nothing is lost.").apply {
            // The save preferences are opened on first use; if that fails, background saving counts as on.
            var savePrefs: PrefStore? = ModelHolder.store
            // The store is created once and cached in ModelHolder.store, so later builds reuse it.
            // If AppContextHolder.appContext is null, the thrown IllegalStateException is caught
            // by runCatching and savePrefs stays null.
            if (savePrefs == null) {
                savePrefs = runCatching {
                    val appContext = AppContextHolder.appContext
                        ?: throw IllegalStateException("AppContext not initialised")
                    val created = SharedPreferencesStore(appContext, "oqc_save")
                    ModelHolder.store = created
                    created
                }.getOrNull()
            }
            // Both a null store and a missing key yield true, so chip 0 is selected by default.
            val backgroundSave = savePrefs?.getBoolean("background_save", true) ?: true
            // Index mapping: background_save true gives index 0, "Close at once"; false gives
            // index 1. PreferenceToggleCallback kinds 0 to 3 on this page identify which chip row
            // changed.
            addRow(ChipFactory.buildChipWithDefaults(
                context = ctx,
                title = "Saving",
                labels = listOf("Close at once, send in the background", "Stay open until Odoo answers"),
                selectedIndex = if (backgroundSave) 0 else 1,
                icon = R.drawable.ic_cloud,
                callback = PreferenceToggleCallback(this@SettingsSection, 0)
            ))
            // This row reads UiState.sp, a different store from savePrefs above. autoClose
            // defaults to true, giving index 0; only a stored false selects index 1, "Keep the
            // pop-up open".
            addRow(ChipFactory.buildChipWithDefaults(
                context = ctx,
                title = "After saving",
                labels = listOf("Close the pop-up", "Keep the pop-up open"),
                selectedIndex = if (!UiState.sp.getBoolean("autoClose", true)) 1 else 0,
                icon = R.drawable.ic_check,
                accent = AccentColor.Green,
                callback = PreferenceToggleCallback(this@SettingsSection, 1)
            ))
            // Same inverted mapping as the row above: composedNotes true or missing selects the
            // composed layout at index 0, and false selects plain text at index 1.
            addRow(ChipFactory.buildChipWithDefaults(
                context = ctx,
                title = "Notes layout",
                labels = listOf("Source, who, what, then the text", "Plain captured text"),
                selectedIndex = if (!UiState.sp.getBoolean("composedNotes", true)) 1 else 0,
                icon = R.drawable.ic_edit,
                callback = PreferenceToggleCallback(this@SettingsSection, 2)
            ))
            // The group is attached to body inside apply, only after all three rows have been
            // added to it.
            body.addView(this, ThemedViews.createLayoutParams())
        }
        addSpacer(16)

        // autoScreenshot is first turned into 1 or 0 so the chip index can be derived with xor
        // below.
        val attach = if (AppSettings.settings.privacy.autoScreenshot) 1 else 0
        body.addView(RowGroupView(ctx, "Screenshot",
            "A screenshot is taken only when you tap New record. It is attached to the record you save in your own Odoo, nowhere else.").apply {
            addRow(ChipFactory.buildChipWithDefaults(
                context = ctx,
                title = "Attach the screenshot",
                labels = listOf("Attach it every time", "Only when I choose"),
                selectedIndex = attach xor 1,
                icon = R.drawable.ic_image,
                accent = AccentColor.Orange,
                callback = PreferenceToggleCallback(this@SettingsSection, 3)
            ))
        }, ThemedViews.createLayoutParams())
        addSpacer(16)

        body.addView(RowGroupView(ctx, "Related").apply {
            // The two rows share SetupAction and differ only by kind: 0 for pending saves, 1 for
            // stored data.
            addRow(SettingsRow(
                ctx,
                title = "Pending saves",
                subtitle = "Records waiting for Odoo, with Try again and Cancel",
                icon = R.drawable.ic_tray,
                tint = AccentColor.Gray,
                accessory = IconColor,
                onClick = SetupAction(this@SettingsSection, 0)
            ))
            addRow(SettingsRow(
                ctx,
                title = "Stored data",
                subtitle = "Review step, note content, how long data is kept",
                icon = R.drawable.ic_shield,
                tint = AccentColor.Blue,
                accessory = IconColor,
                onClick = SetupAction(this@SettingsSection, 1)
            ))
        }, ThemedViews.createLayoutParams())
    }

    // ------------------------------------------------------------------
    // Phone checks: the checklist, capture, battery and speed checks, as
    // rows that open, plus the SIM and phone number notes.
    // ------------------------------------------------------------------
    private fun phonePage() {
        // The rows on this page open separate checks. Only the SIM row has no onClick and just
        // reports.
        body.removeAllViews()
        addSubhead("Is this phone set up so the side rail stays reliable? Each row opens one check.")
        val ctx = context
        val assistant = AssistantUi.instance
        // These constants feed describeProgress, which produces the checklist row's value text, so
        // this row's summary comes from the same stored onboarding state as page 5.
        val constants = AssistantUi.getConstants(ctx)
        RowGroupView(ctx).apply {
            addRow(SettingsRow(
                ctx,
                title = "Setup checklist",
                subtitle = "Every step, with progress",
                value = assistant.getOnboardingStore(ctx).describeProgress(constants),
                icon = R.drawable.ic_check,
                tint = AccentColor.Green,
                accessory = IconColor,
                onClick = ActionDispatcher3(this@SettingsSection, 0)
            ))
            // The Capture row exists only while AppState.odoo is non-null. Without it the group
            // has one row fewer and the rows below move up.
            AppState.odoo?.let { odoo ->
                addRow(SettingsRow(
                    ctx,
                    title = "Capture",
                    subtitle = "Is permission, screen capture and reading working?",
                    icon = R.drawable.ic_shield,
                    tint = AccentColor.Blue,
                    accessory = IconColor,
                    onClick = ActionTask2(odoo, 11, this@SettingsSection)
                ))
            }
            addRow(SettingsRow(
                ctx,
                title = "Battery and permissions",
                subtitle = "Does the phone keep the side rail alive?",
                icon = R.drawable.ic_shield,
                tint = AccentColor.Blue,
                accessory = IconColor,
                onClick = ActionDispatcher3(this@SettingsSection, 1)
            ))
            addRow(SettingsRow(
                ctx,
                title = "Speed",
                subtitle = "How fast Odoo answers from this phone",
                icon = R.drawable.ic_clock,
                tint = AccentColor.Orange,
                accessory = IconColor,
                onClick = ActionDispatcher3(this@SettingsSection, 2)
            ))
            // Which SIM a call used, and why a card can show no number.
            val sims = SimSupport.getCachedSims(ctx)
            // The contact store's settings give simMode and simAccounts, which are compared
            // against the SIMs cached on the phone.
            val acct = CallOverlayManager.getContactStore(ctx).getSettings()
            addRow(SettingsRow(
                ctx,
                title = "SIM detection",
                subtitle = when {
                    // The cases are checked in order, and having no cached SIMs wins over any
                    // stored setting. In "selected" mode the subtitle lists the labels of cached
                    // SIMs whose accountId is in simAccounts. For example, SIMs A (id a1) and B
                    // (id b2) with simAccounts {b2} give "Following: B. …". If no cached SIM
                    // matches, ifEmpty supplies the fallback wording.
                    sims.isEmpty() -> "Allow Phone access to see which SIM a call used."
                    acct.simMode == "selected" && acct.simAccounts.isNotEmpty() ->
                        "Following: " + sims.filter { it.accountId in acct.simAccounts }
                            .joinToString(", ") { it.label }
                            .ifEmpty { "a SIM that is not in this phone" } +
                            ". Some phones do not say which SIM made old calls; those calls are then left out."
                    else -> "Following every SIM."
                },
                value = when {
                    // Singular and plural are handled separately: 0 gives "No SIM read", 1 gives
                    // "1 SIM", and 3 gives "3 SIMs".
                    sims.isEmpty() -> "No SIM read"
                    sims.size == 1 -> "1 SIM"
                    else -> "${sims.size} SIMs"
                },
                icon = R.drawable.ic_phone,
                tint = AccentColor.Green
            ))
            addRow(SettingsRow(
                ctx,
                title = "Phone number",
                subtitle = "Why a call card shows nothing",
                icon = R.drawable.ic_phone,
                tint = AccentColor.Green,
                accessory = IconColor,
                onClick = ActionDispatcher3(this@SettingsSection, 3)
            ))
            // ActionDispatcher3 kinds 0 to 3 map to the checklist, battery, speed and phone number
            // rows. The Capture row uses ActionTask2 instead.
            body.addView(this, ThemedViews.createLayoutParams())
        }
    }

    // ------------------------------------------------------------------
    // My day and reminders
    // ------------------------------------------------------------------
    private fun dayPage() {
        body.removeAllViews()
        val ctx = context
        // The as cast throws ClassCastException if the lazy value is not a PrefsHolder, so
        // building this page depends on the container's type.
        val store = AppContainer.prefsHolderLazy.value as PrefsHolder
        addSubhead("Quick Capture only notifies you about your own saves and, if you want it, a daily summary of what is due.")

        // The permission is read once while the page is built. Granting it elsewhere shows only
        // after the page is refreshed.
        val enabled = DeviceUtils.canPostNotifications(ctx)
        RowGroupView(ctx, "Notifications",
            "Android needs your permission to show them. They are quiet and never contain the text you captured.").apply {
            // With permission granted the row has no accessory. Otherwise it carries an Allow
            // button whose NotificationPermissionAction kind 0 separates it from the kind 1 Open
            // button further down.
            val accessory: Accessory = if (enabled) {
                NoAccessory
            } else {
                val allow = ButtonFactory.secondaryButton(ctx, "Allow", null,
                    NotificationPermissionAction(this@SettingsSection, 0))
                // The minimum height comes from 48f through UiHelpers.applyDimension and is
                // truncated by toInt. The Open button below uses DesignSettings.dpToPixels for the
                // same 48.
                allow.minimumHeight = UiHelpers.applyDimension(ctx, 1, 48f).toInt()
                ViewState(allow)
            }
            addRow(SettingsRow(
                ctx,
                title = "Notifications",
                value = if (enabled) "On" else "Off",
                icon = R.drawable.ic_bell,
                tint = AccentColor.Red,
                accessory = accessory
            ))
            body.addView(this, ThemedViews.createLayoutParams())
        }
        addSpacer()

        // The four My day toggles read md_* keys from store.kv, each defaulting to true.
        // ModulePreferenceAction receives the same store and kinds 0 to 3 in row order.
        val prefs = store.kv
        body.addView(RowGroupView(ctx, "My day shows", "Changes apply the next time My day refreshes.").apply {
            addRow(SettingsRow(ctx, title = "Activities due",
                icon = R.drawable.ic_clock, tint = AccentColor.Orange,
                accessory = ToggleState(prefs.getBoolean("md_activities", true),
                    ModulePreferenceAction(store, 0))))
            addRow(SettingsRow(ctx, title = "My tasks",
                icon = R.drawable.ic_check, tint = AccentColor.Green,
                accessory = ToggleState(prefs.getBoolean("md_tasks", true),
                    ModulePreferenceAction(store, 1))))
            addRow(SettingsRow(ctx, title = "Leads without a next step",
                icon = R.drawable.ic_bolt, tint = AccentColor.Orange,
                accessory = ToggleState(prefs.getBoolean("md_leads", true),
                    ModulePreferenceAction(store, 2))))
            addRow(SettingsRow(ctx, title = "Coming up in 3 days",
                icon = R.drawable.ic_calendar, tint = AccentColor.Red,
                accessory = ToggleState(prefs.getBoolean("md_upcoming", true),
                    ModulePreferenceAction(store, 3))))
        }, ThemedViews.createLayoutParams())
        addSpacer()

        RowGroupView(ctx, "My day summary",
            "One quiet notification a day at the time you choose. It is replaced, not repeated, and goes away after 6 hours.").apply {
            // SettingsUpdate kind 0 handles the summary switch. Kind 1 below handles hour steps,
            // and both share store and this section.
            addRow(SettingsRow(ctx, title = "Once a day",
                icon = R.drawable.ic_bell, tint = AccentColor.Red,
                accessory = ToggleState(prefs.getBoolean("md_badge2", true),
                    SettingsUpdate(store, this@SettingsSection, 0))))
            // The hour row is built only when md_badge2 reads true at build time. Turning the
            // switch on or off changes the row only after a rebuild.
            if (prefs.getBoolean("md_badge2", true)) {
                // Whatever is stored is clamped to 0 to 23, so a stored 27 shows as 23 and a
                // negative value as 0.
                val hour = MathUtils.clamp(prefs.getInt(9, "md_hour"), 0, 23)
                // %02d pads to two digits, so hour 7 is shown as "07:00" and 23 as "23:00".
                val hourLabel = String.format("%02d:00", hour)
                // One SettingsUpdate is shared by both buttons. Each HourStepAction captures the
                // hour shown here, so a step works from this value and does not read the
                // preference again.
                val update = SettingsUpdate(store, this@SettingsSection, 1)
                val stepper = LinearLayout(ctx)
                stepper.orientation = LinearLayout.HORIZONTAL
                stepper.gravity = Gravity.CENTER_VERTICAL
                // Later is added before Earlier, so it sits on the left. The last argument of
                // HourStepAction tells the two apart: 1 for Later, 0 for Earlier.
                stepper.addView(IconButtons.create(ctx, R.drawable.ic_chevron_down, "Later", HourStepAction(update, hour, 1)))
                // The same chevron, turned up.
                val earlier = IconButtons.create(ctx, R.drawable.ic_chevron_down, "Earlier", HourStepAction(update, hour, 0))
                // Rotating the down chevron by 180 degrees makes the Earlier button point up
                // without a second drawable.
                earlier.rotation = 180f
                stepper.addView(earlier)
                addRow(SettingsRow(ctx, title = "At", value = hourLabel,
                    icon = R.drawable.ic_clock, tint = AccentColor.Orange,
                    accessory = ViewState(stepper)))
            }
            body.addView(this, ThemedViews.createLayoutParams())
        }
        addSpacer()

        // Persistent-notification verbosity: Minimal or Standard.
        val standard = ctx.applicationContext.getSharedPreferences("oqc_notif", 0)
            .getBoolean("fg_standard", false)
        val noteHeadline = TextStyles.createStyledText(ctx, "Persistent notification", TextStyle2.Headline, style.textPrimary)
        ViewUtils.setHeading(noteHeadline, true)
        body.addView(noteHeadline, ThemedViews.createLayoutParams().apply {
            bottomMargin = DesignSettings.dpToPixels(ctx, 8)
        })
        // Index 1 is Standard, matching the list order. LambdaDispatcher gets kind 0 and this
        // section.
        val noteChoice = SegmentedControl(ctx, listOf("Minimal", "Standard"), if (standard) 1 else 0,
            LambdaDispatcher(0, this))
        noteChoice.contentDescription = "Persistent notification"
        body.addView(noteChoice, ThemedViews.createLayoutParams())
        // The explanation is chosen from the value read at build time. Switching the segment
        // changes the text only after a rebuild.
        body.addView(TextStyles.createStyledText(ctx, if (standard)
            "Standard shows the Stop and Show the side rail buttons and a longer line."
        else
            "Minimal is one silent line with no buttons, hidden on the lock screen and without a status-bar icon. Stop and Show the side rail are in Settings > Capture & side rail.",
            TextStyle2.Footnote, style.textSecondary),
            ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(ctx, 6) })
        addSpacer()

        // The system notices this app cannot remove, and where to turn them down.
        RowGroupView(ctx, "Reduce system notifications",
            "Android itself adds two notices that this app cannot remove: the running notice (needed while the side rail is on) and \"Odoo Quick Capture is displaying over other apps\" (shown for any app with a floating icon).").apply {
            // Kind 1 of NotificationPermissionAction belongs to this Open button. Kind 0 is the
            // Allow button in the Notifications group.
            val open = ButtonFactory.secondaryButton(ctx, "Open", null,
                NotificationPermissionAction(this@SettingsSection, 1))
            open.minimumHeight = DesignSettings.dpToPixels(ctx, 48)
            addRow(SettingsRow(ctx, title = "Open Android notification settings",
                icon = R.drawable.ic_bell, tint = AccentColor.Red,
                accessory = ViewState(open)))
            body.addView(this, ThemedViews.createLayoutParams())
        }
        body.addView(TextStyles.createStyledText(ctx,
            "On Samsung One UI: Settings > Notifications > Advanced settings > Show notification categories (or tap Odoo Quick Capture > Categories) > turn off \"Displaying over other apps\" and set \"Quick Capture running\" to Silent / Minimise. The rail keeps working; only the shade entries go.",
            TextStyle2.Footnote, style.textSecondary),
            ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(ctx, 6) })
    }

    // ------------------------------------------------------------------
    // Advanced: every settings section, one group each.
    // ------------------------------------------------------------------
    private fun advancedPage() {
        body.removeAllViews()
        addSubhead("Fine control. The simple settings are on the previous screen.")
        // The opener is built with 21 and the page's host. Its host supplies the context for every
        // card and is handed to each row's action.
        val opener = SectionOpener(21, host)
        // A spacer goes in before every section except the first, so the list starts without a
        // leading gap.
        SettingsCatalog.sections.forEachIndexed { index, section ->
            if (index > 0) addSpacer()
            val group = body
            val sectionHost = opener.host
            val card = RowGroupView(sectionHost.context, section.label, section.value)
            // The cast to List<SettingsGroup> is unchecked because of generic erasure. A wrong
            // element type surfaces only when a row's properties are read in the loop.
            for (row in section.entries as List<SettingsGroup>) {
                // Icon and tint are looked up by the row's stored names through IconResolver. Each
                // row's ActionTask2 receives that row, 27 and the shared opener.
                card.addRow(SettingsRow(
                    sectionHost.context,
                    title = row.title,
                    subtitle = row.subtitle,
                    icon = IconResolver.iconResourceByName(row.icon),
                    tint = IconResolver.hueByName(row.color),
                    accessory = IconColor,
                    onClick = ActionTask2(row, 27, opener)
                ))
            }
            // group is just body. The card is attached only after all its rows are in place.
            group.addView(card, ThemedViews.createLayoutParams())
        }
    }

    // ------------------------------------------------------------------
    // Sound and motion: sound, vibration, animation, and a saved record
    // to try them on.
    // ------------------------------------------------------------------
    private fun feelingPage() {
        body.removeAllViews()
        addSubhead("What a saved record feels like. Your phone's silent mode and Do Not Disturb always win.")
        val ctx = context
        // A null title leaves this group with only its explanatory note.
        RowGroupView(ctx, null, "The sound stays silent when the phone is on silent or vibrate, in Do Not Disturb, or when notification volume is zero.").apply {
            // All three feedback settings live in "oqc_feedback": sound and haptics default to
            // true, and motion_off defaults to false. PrefsWriter kinds 0, 1 and 2 follow row
            // order.
            val soundOn = ctx.applicationContext.getSharedPreferences("oqc_feedback", 0)
                .getBoolean("sound", true)
            addRow(SettingsRow(ctx, title = "Success sound", subtitle = "A short chime when a record is saved",
                icon = R.drawable.ic_bell, tint = AccentColor.Red,
                accessory = ToggleState(soundOn, PrefsWriter(this@SettingsSection, 0))))
            val hapticsOn = ctx.applicationContext.getSharedPreferences("oqc_feedback", 0)
                .getBoolean("haptics", true)
            addRow(SettingsRow(ctx, title = "Vibration", subtitle = "A small tap on buttons and when a save works",
                icon = R.drawable.ic_check, tint = AccentColor.Green,
                accessory = ToggleState(hapticsOn, PrefsWriter(this@SettingsSection, 1))))
            // motion_off true selects index 1, "Off". Unset or false selects index 0, "Follow my
            // phone".
            addRow(ChipFactory.buildChip(ctx, "Animations", listOf("Follow my phone", "Off"),
                if (ctx.applicationContext.getSharedPreferences("oqc_feedback", 0)
                        .getBoolean("motion_off", false)) 1 else 0,
                "The check mark and pop-up movement", R.drawable.ic_sliders, AccentColor.Gray,
                PrefsWriter(this@SettingsSection, 2)))
            body.addView(this, ThemedViews.createLayoutParams())
        }
        addSpacer(16)

        // A saved record, shown rather than described.
        val preview = ToneLayout(ctx)
        val saved = LinearLayout(ctx)
        saved.orientation = LinearLayout.HORIZONTAL
        saved.gravity = Gravity.CENTER_VERTICAL
        // The check mark is given 32, and its layout slot is 32 dp square with a 12 dp gap before
        // the text.
        saved.addView(CheckmarkView(ctx, 32), LinearLayout.LayoutParams(
            DesignSettings.dpToPixels(ctx, 32), DesignSettings.dpToPixels(ctx, 32)).apply {
            marginEnd = DesignSettings.dpToPixels(ctx, 12)
        })
        saved.addView(TextStyles.createStyledText(ctx, "Saved. Lead #482", TextStyle2.Headline, style.textPrimary))
        preview.addView(saved)
        // ActionRunner receives this section, kind 2 and the saved row itself, so the preview acts
        // on that view rather than looking it up.
        preview.addView(ButtonFactory.secondaryButton(ctx, "Try it", null, ActionRunner(this, 2, saved)),
            ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(ctx, 12) })
        body.addView(preview, ThemedViews.createLayoutParams())
    }

    // ------------------------------------------------------------------
    // Theme: density, accent colour, contrast and text size, with a preview.
    // ------------------------------------------------------------------
    private fun themePage() {
        body.removeAllViews()
        val ctx = context
        // AppearanceSection receives two page factories. The second builds a fresh
        // SettingsSection(1), the same page index as this theme page.
        AppearanceSection.addAppearanceSection(ctx, body, listOf({ SettingsPage("") }, { SettingsSection(1) }))
        addSpacer()

        val densityHeadline = TextStyles.createStyledText(ctx, "Density", TextStyle2.Headline, style.textPrimary)
        ViewUtils.setHeading(densityHeadline, true)
        body.addView(densityHeadline, ThemedViews.createLayoutParams())
        body.addView(TextStyles.createStyledText(ctx,
            "Compact fits more rows on a small screen. Buttons keep their size.",
            TextStyle2.Footnote, style.textSecondary), ThemedViews.createLayoutParams().apply {
            // Both margins go through UiHelpers.applyDimension with 2f and 8f and are truncated by
            // toInt, unlike the dpToPixels margins used elsewhere.
            topMargin = UiHelpers.applyDimension(ctx, 1, 2f).toInt()
            bottomMargin = UiHelpers.applyDimension(ctx, 1, 8f).toInt()
        })
        // Segment labels come from Density.entries and the selection from the current density's
        // ordinal, so segment order is the enum's declaration order. ThemeSettingListener kinds 0
        // to 3 are density, accent, contrast and text size.
        body.addView(SegmentedControl(ctx, Density.entries.map { it.label }, DesignSettings.getDensity().ordinal,
            ThemeSettingListener(this, 0)).apply { contentDescription = "Density" },
            ThemedViews.createLayoutParams())
        addSpacer()

        val accentHeadline = TextStyles.createStyledText(ctx, "Accent colour", TextStyle2.Headline, style.textPrimary)
        ViewUtils.setHeading(accentHeadline, true)
        body.addView(accentHeadline,
            ThemedViews.createLayoutParams().apply { bottomMargin = DesignSettings.dpToPixels(ctx, 8) })
        // The selection set holds the current accent's ordinal only, so exactly one chip starts
        // selected.
        body.addView(ChipGroupView(ctx, AccentPalette.entries.map { it.label }, setOf(DesignSettings.getAccent().ordinal),
            false, ThemeSettingListener(this, 1)).apply { contentDescription = "Accent colour" },
            ThemedViews.createLayoutParams())
        addSpacer()

        val contrastHeadline = TextStyles.createStyledText(ctx, "Contrast", TextStyle2.Headline, style.textPrimary)
        ViewUtils.setHeading(contrastHeadline, true)
        body.addView(contrastHeadline,
            ThemedViews.createLayoutParams().apply { bottomMargin = DesignSettings.dpToPixels(ctx, 8) })
        // Index 1, "Increased", is selected when isIncreaseContrast is true, and 0 otherwise.
        body.addView(SegmentedControl(ctx, listOf("Standard", "Increased"),
            if (DesignSettings.isIncreaseContrast()) 1 else 0, ThemeSettingListener(this, 2))
            .apply { contentDescription = "Contrast" }, ThemedViews.createLayoutParams())
        addSpacer()

        body.addView(RowGroupView(ctx, "Text size", "On top of your phone's font size.").apply {
            // As with density, labels and selection both come from TextSize.entries order and the
            // current ordinal.
            addRow(ChipFactory.buildChipWithDefaults(
                context = ctx,
                title = "Text size",
                labels = TextSize.entries.map { it.label },
                selectedIndex = DesignSettings.getTextSize().ordinal,
                icon = R.drawable.ic_edit,
                accent = AccentColor.Gray,
                callback = ThemeSettingListener(this@SettingsSection, 3)
            ))
        }, ThemedViews.createLayoutParams())
        addSpacer()

        // A captured lead in the current theme.
        body.addView(ToneLayout(ctx).apply {
            addView(TextStyles.createStyledText(ctx, "Preview", TextStyle2.Footnote, style.textSecondary))
            addView(TextStyles.createStyledText(ctx, "Maya Torres", TextStyle2.Headline, style.textPrimary),
                ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(ctx, 4) })
            addView(TextStyles.createStyledText(ctx, "New lead from WhatsApp \u00b7 saved to Odoo", TextStyle2.Subhead, style.textSecondary))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(ToneChipView(ctx, Tone.Success, "Saved", true))
                addView(ToneChipView(ctx, Tone.Warning, "Waiting", true),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = DesignSettings.dpToPixels(ctx, 8) })
                addView(ToneChipView(ctx, Tone.Danger, "Problem", true),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = DesignSettings.dpToPixels(ctx, 8) })
            }, ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(ctx, 12) })
            // The preview Save button has an empty click handler, so tapping it does nothing.
            addView(ButtonFactory.primaryButton(ctx, "Save", null) {},
                ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(ctx, 12) })
        }, ThemedViews.createLayoutParams())
        addSpacer()

        // Android's own font size, which the app follows.
        val pct = Math.round(ctx.resources.configuration.fontScale * 100)
        body.addView(RowGroupView(ctx, "Text size",
            "Change it in Android: Settings > Display > Font size. Quick Capture grows with it, up to 200%, and wraps long text instead of cutting it off.").apply {
            addRow(SettingsRow(ctx, title = "Your phone's text size",
                value = UiHelpers.joinIntText(pct, "%"), icon = R.drawable.ic_edit, tint = AccentColor.Gray))
        }, ThemedViews.createLayoutParams())
        // The note is added only when DesignSettings reports reduced motion for this context.
        // Otherwise the page ends with the font size group.
        if (DesignSettings.isReduceMotion(ctx)) {
            val note = TextStyles.createStyledText(ctx,
                "Animations are off on this phone, so Quick Capture does not animate either.",
                TextStyle2.Footnote, style.textSecondary)
            // The padding is 4 dp at the start and end, 12 dp on top and 0 at the bottom.
            note.setPaddingRelative(DesignSettings.dpToPixels(ctx, 4), DesignSettings.dpToPixels(ctx, 12),
                DesignSettings.dpToPixels(ctx, 4), 0)
            body.addView(note, ThemedViews.createLayoutParams())
        }
    }

    // ------------------------------------------------------------------
    // The setup checklist: what needs doing, the progress, and a row per
    // step. It is rebuilt from the stored state each time it is shown.
    // ------------------------------------------------------------------
    private fun checklistPage() {
        body.removeAllViews()
        val assistant = AssistantUi.instance
        val consts = AssistantUi.getConstants(context)
        val store = assistant.getOnboardingStore(context)

        // A role that cannot be read counts as done.
        val roleDone = runCatching {
            // The role step counts as done when the role was asked or an automatic role is set.
            // Any exception while reading the session yields true through getOrDefault.
            val w = CaptureHub.getSession().getWorkspaceState(); w.roleAsked || w.roleAuto.isNotEmpty()
        }.getOrDefault(true)
        // The SIM step only counts with more than one SIM that was not asked about yet.
        val simDone = runCatching {
            val overlay = CallOverlayManager
            // This is true only with more than one cached SIM and simAsked still false. With zero
            // or one SIM it is false, and any exception also yields false.
            SimSupport.getCachedSims(context).size > 1 &&
                !overlay.getContactStore(context).getSettings().simAsked
        }.getOrDefault(false)

        // A null stored method falls back to SetupMode.ASSISTANT. The step list is rebuilt from
        // current state on every call.
        val steps = ChecklistBuilder.buildChecklist(
            consts,
            store.state.method ?: SetupMode.ASSISTANT,
            ConnectionStatusProvider.status(),
            roleDone,
            simDone
        )
        // done and steps.size feed the subhead, the bar's accessibility text and the fill width,
        // so all three agree.
        val done = steps.count { it.done }

        addSubhead("$done of ${steps.size} done. " +
            "Tap a step that is not done; each one takes one tap.")

        // Progress bar: a full-width track with a fill sized after layout.
        val size = steps.size
        val bar = ContentFrame(context)
        val colors = DesignSettings.getThemeColorsFor(context)
        val h = DesignSettings.dpToPixels(context, 8)
        val track = View(context)
        track.background = ThemedViews.createDefaultRoundedDrawable(context, colors.trackColor, 999)
        // The track fills the bar's width at 8 dp tall. The fill, added after it, draws on top.
        bar.addView(track, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h))
        val fill = View(context)
        fill.background = ThemedViews.createDefaultRoundedDrawable(context, colors.accentColor, 999)
        // The fill starts zero wide, because the bar's width is unknown until layout.
        bar.addView(fill, FrameLayout.LayoutParams(0, h))
        // Posting defers sizing until after layout, when the bar has a width. The updater is
        // handed fill, the step count, the bar and the done count, and the fill stays zero wide
        // until it runs.
        bar.post(ProportionalWidthUpdater(fill, size, bar, done))
        // Screen readers get the same "done of size" figures as the subhead.
        bar.contentDescription = "$done of $size steps done"
        body.addView(bar, ThemedViews.createLayoutParams().apply { bottomMargin = DesignSettings.dpToPixels(context, 12) })

        // RefreshTask kind 0 is handed to the checklist rows. "Check again" uses kind 1, and the
        // two rows below use kinds 2 and 3.
        body.addView(ChecklistBuilder.buildChecklistRows(
            host, steps, consts, store, ValueMapper(19), RefreshTask(this, 0)), ThemedViews.createLayoutParams())
        body.addView(ButtonFactory.textButton(context, "Check again", null, RefreshTask(this, 1)),
            ThemedViews.createLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = DesignSettings.dpToPixels(context, 4) })

        addSpacer(16)
        val ctx = context
        // These rows reuse RefreshTask with kinds 2 and 3 rather than a separate action class.
        body.addView(RowGroupView(ctx, "Everything else").apply {
            addRow(SettingsRow(
                ctx, title = "All settings", subtitle = "Six groups, with search",
                icon = R.drawable.ic_gear, tint = AccentColor.Gray, accessory = IconColor,
                onClick = RefreshTask(this@SettingsSection, 2)))
            addRow(SettingsRow(
                ctx, title = "Phone checks", subtitle = "Battery, speed and capture checks",
                icon = R.drawable.ic_shield, tint = AccentColor.Blue, accessory = IconColor,
                onClick = RefreshTask(this@SettingsSection, 3)))
        }, ThemedViews.createLayoutParams())
    }

    /** The host the Capture row hands to the self-check (ActionTask2 kind 11). */
    fun resolve(): Navigator = host

}
