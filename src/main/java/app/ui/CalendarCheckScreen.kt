/*
 * Shows a diagnostic page that says whether the phone's calendars can take new events, and lets
 * the user act on the result. refresh rebuilds the whole body from the fields each time. While
 * model or permissionStatus is null, it shows a placeholder and starts one background load, and
 * that load fills both fields and calls refresh again. Buttons, calendar rows and the test button
 * set message or clear permissionStatus and then call refresh, so the page is always rebuilt from
 * its current state. A separate one-time read fills syncState, and onShow clears the calendar
 * results so each showing checks again.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarAccessStatus
import app.calendar.CalendarQuery
import app.calendar.CalendarResolver
import app.calendar.ResolutionAction
import app.util.AiSettings
import app.util.ButtonFactory
import app.util.Dimens
import app.tasks2.GoogleTasksHelper
import app.activity3.RecordReference
import app.activity3.SyncErrorKind
import app.media.UiHelpers
import app.ui3.CheckAccessory
import app.ui3.ChevronAccessory
import app.ui3.IconColor
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import com.synoria.capture.R
import kotlinx.coroutines.launch

class CalendarCheckScreen : DetailPage() {

    /**
     * Result of the last calendar load. It is null until the background check in refresh finishes,
     * and onShow sets it back to null.
     */
    var model: CalendarQuery? = null
    /**
     * Verdict derived from model by CalendarResolver.evaluate. Setting it to null makes the next
     * refresh start a new load, even if model is still set.
     */
    var permissionStatus: CalendarAccessStatus? = null
    /**
     * Prevents a second load from starting while one is running. refresh sets it before launching,
     * and the coroutine clears it when done.
     */
    var checking = false
    /**
     * Optional extra banner under the main verdict, such as the result of choosing a calendar or
     * of the test event. It stays across refreshes until something replaces it.
     */
    var message: Pair<Tone, String>? = null
    /**
     * State of the server's calendar sync. It is read at most once per instance, because nothing
     * in this class resets syncRequested.
     */
    var syncState: RecordReference? = null
    var syncRequested = false
    /**
     * The system permission dialog is requested only on the first tap. Later taps fall through to
     * CalendarAccessChecker.resolveStatus.
     */
    var permissionRequested = false
    /**
     * True while the test event runs. It changes the button label and makes further taps do
     * nothing.
     */
    var testRunning = false
    /** [testRunning] under the name ActionDispatcher 28 reads and sets. */
    var syncing: Boolean
        get() = testRunning
        set(value) { testRunning = value }

    /** The screen's host, as ActionDispatcher 28 reads it. */
    fun owner(): Navigator = host

    override fun getTitle(): String = "Calendar check"

    /**
     * Clears body and rebuilds everything, so the fields must describe the whole page whenever
     * this is called.
     */
    override fun refresh() {
        body.removeAllViews()
        val p = permissionStatus
        val m = model
        // Both values are needed. Choosing a calendar clears only permissionStatus, which sends
        // the page back here for a new load even though model is still set.
        if (p == null || m == null) {
            addSubhead("Looks at the calendars on this phone and tells you why an event can or cannot be added.")
            val view = TextStyles.createStyledText(context, "Checking\u2026", TextStyle2.Headline, style.primaryText)
            view.setPaddingRelative(
                UiHelpers.applyDimension(context, 1, 4f).toInt(), UiHelpers.applyDimension(context, 1, 12f).toInt(), 0, 0
            )
            body.addView(view, ThemedViews.createLayoutParams())
            // Without this guard, every refresh that happens during the load, such as the one
            // after the sync read, would start another load.
            if (!checking) {
                checking = true
                host.scope.launch {
                    // Passes the saved calendarId preference, which defaults to -1 when none is
                    // stored.
                    val query = CalendarAccessChecker.loadState(context, true, AiSettings.sp.getLong("calendarId", -1L))
                    model = query
                    permissionStatus = CalendarResolver.evaluate(query)
                    checking = false
                    // Runs after both fields are stored, so this call replaces the placeholder
                    // with the real result.
                    refresh()
                }
            }
            return
        }

        val suggested = p.calendar
        // Account email read from the app's preferences. A missing value becomes an empty string.
        val calendarAccount =
            context.applicationContext.getSharedPreferences("wpg_google", 0).getString("account_email", "") ?: ""
        // Stays null when no calendar is suggested. A non-null value describes an account
        // conflict, replaces the banner text and hides the test button further down.
        val mismatch = suggested?.let { c ->
            GoogleTasksHelper.calendarAccountProblem(calendarAccount, c.accountName, c.isGoogle)
        }

        // Tone order: a mismatch gives Danger. Otherwise isUsable gives Success, isOk without
        // isUsable gives Warning, and anything else gives Danger. For example, isOk true and
        // isUsable false shows a Warning with p.headline and p.detail.
        body.addView(
            ToneBanner(
                context, if (mismatch != null) Tone.Danger else if (p.isUsable) Tone.Success else if (p.isOk) Tone.Warning else Tone.Danger,
                if (mismatch != null) "Google accounts differ"
                else p.headline,
                mismatch ?: p.detail
            ), ThemedViews.createLayoutParams()
        )

        message?.let { (tone, text) ->
            addSpacer(8)
            body.addView(ToneBanner(context, tone, text), ThemedViews.createLayoutParams())
        }
        // Calendar picking is left out of the buttons because the calendar list below already lets
        // the user choose.
        val actions = p.actions.filterNot { it == ResolutionAction.PICK_CALENDAR }
        if (actions.isNotEmpty()) {
            addSpacer(12)
            actions.forEachIndexed { i, action ->
                val label = if (action == ResolutionAction.USE_CALENDAR_APP) "Open the Calendar app"
                else action.label
                // Only the first action can be primary, and only while the calendar is not usable.
                // With actions [A, B] and isUsable false, A is primary and B is secondary. When
                // isUsable is true, both are secondary.
                val btn = if (i == 0 && !p.isUsable)
                    ButtonFactory.primaryLabelButton(context, label, null) { handlePermissionAction(action, p) }
                else
                    ButtonFactory.secondaryLabelButton(context, label, null) { handlePermissionAction(action, p) }
                body.addView(
                    btn, ThemedViews.createLayoutParams()
                        .apply { topMargin = UiHelpers.applyDimension(context, 1, 8f).toInt() })
            }
        }

        // The footnote appears only when access is not ok.
        if (!p.isOk) {
            addSpacer(8)
            body.addView(
                TextStyles.createStyledText(
                    context,
                    "When a calendar cannot be written, \"Also add to Google Calendar\" opens the Calendar app's own new-event screen with everything filled in, and you only tap Save there.",
                    TextStyle2.Footnote, style.secondaryText
                ), ThemedViews.createLayoutParams()
            )
        }

        if (m.calendars.isNotEmpty()) {
            addSpacer(20)
            val list = RowGroupView(
                context,
                "Calendars on this phone",
                "Tap a calendar to use it for new events. The phone remembers your choice. Read-only calendars (holidays, birthdays, shared with view-only) cannot take events."
            )
            // Rows follow CalendarResolver's sort order. The suggested calendar, matched by id,
            // gets a check mark instead of a chevron.
            for (c in CalendarResolver.sortCalendars(m.calendars)) {
                val isTarget = suggested != null && suggested.id == c.id
                val issues = CalendarResolver.describeIssues(c)
                // Joins the account name, the account type and a "main calendar" tag with middle
                // dots. The account name is skipped when it is blank or equal to the display name.
                // Any issues go on a second line, separated by commas.
                val sub = listOfNotNull(
                    c.accountName.takeIf { !it.isBlank() && it != c.displayName },
                    c.accountType, if (c.isOwnedByUser && c.isGoogle) "main calendar" else null
                ).joinToString(" \u00b7 ") + if (issues.isNotEmpty()) "\n" + issues.joinToString(", ") else ""
                list.addRow(
                    SettingsRow(
                        context, c.displayName.ifBlank { "Calendar ${c.id}" }, sub,
                        icon = R.drawable.ic_calendar,
                        tint = IconColor.Red,
                        accessory = if (isTarget) CheckAccessory else ChevronAccessory,
                        onClick = if (c.isWritable) {
                            {
                                // Saves the choice together with the app account. Clearing
                                // permissionStatus afterwards makes refresh evaluate again, so the
                                // banner reflects the new calendar.
                                CalendarResolver.select(context, c, calendarAccount)
                                message = Pair(Tone.Success, "\"${c.displayName}\" will be used for new events.")
                                permissionStatus = null
                                refresh()
                            }
                        } else null
                    )
                )
            }
            body.addView(list, ThemedViews.createLayoutParams())
        }
        // The test is offered only when access is ok, a calendar is suggested and the accounts
        // agree.
        if (p.isOk && suggested != null && mismatch == null) {
            addSpacer(16)
            body.addView(
                ButtonFactory.secondaryLabelButton(
                    context, if (testRunning) "Testing\u2026" else "Check that it works", R.drawable.ic_play
                ) {
                    // Taps while a test runs are ignored. The first refresh shows the "Testing…"
                    // label, and the second shows the banner returned by testEvent.
                    if (!testRunning) {
                        testRunning = true
                        refresh()
                        host.scope.launch {
                            message = CalendarAccessChecker.testEvent(context, p)
                            testRunning = false
                            refresh()
                        }
                    }
                }, ThemedViews.createLayoutParams()
            )
            val note = TextStyles.createStyledText(
                context,
                "Adds a 15-minute test event tomorrow, reads it back and removes it again.",
                TextStyle2.Footnote, style.secondaryText
            )
            note.setPaddingRelative(
                Dimens.dp(context, 4),
                Dimens.dp(context, 6), Dimens.dp(context, 4), 0
            )
            body.addView(note, ThemedViews.createLayoutParams())
        }
        addSpacer(20)
        val ss = syncState
        // Until syncState arrives, a placeholder row is shown. The read is launched only once, and
        // its refresh redraws this group with the result.
        if (ss == null) {
            if (!syncRequested) {
                syncRequested = true
                host.scope.launch {
                    syncState = readOdooSyncState(host.client)
                    refresh()
                }
            }
            val group = RowGroupView(
                context,
                "Odoo's own Google Calendar sync"
            )
            group.addRow(SettingsRow(context, "Reading from Odoo\u2026"))
            body.addView(group, ThemedViews.createLayoutParams())
        } else {
            // The explanatory footer appears only when the sync kind is ACTIVE.
            val group = RowGroupView(
                context,
                "Odoo's own Google Calendar sync",
                if (ss.kind == SyncErrorKind.ACTIVE) "Odoo already sends your meetings to Google, so a second copy from this phone would show twice. The app turns the phone copy off for you."
                else null
            )
            group.addRow(SettingsRow(context, ss.summary, icon = R.drawable.ic_cloud, tint = IconColor.Purple))
            body.addView(group, ThemedViews.createLayoutParams())
        }

        addSpacer(16)
        // Both counts are computed when the caption text below is built.
        val writableCount = { m.calendars.count { it.isWritable } }
        val hiddenCount = { m.calendars.count { !it.isVisible } }
        // Raw values from the last load, shown for troubleshooting.
        body.addView(
            TextStyles.createStyledText(
                context,
                "Technical: read ${m.readOk}, write ${m.writeOk}, app-ops blocked ${m.appOpsBlocked}, storage ${m.storage}, calendars ${m.calendars.size}, writable ${writableCount()}, hidden ${hiddenCount()}, user space ${m.userSpace}.",
                TextStyle2.Caption, style.secondaryText
            ), ThemedViews.createLayoutParams()
        )
    }

    /**
     * Carries out one action chosen from the buttons. Branches are matched by the constant's
     * position, so reordering ResolutionAction changes which branch runs. Most branches show a
     * warning hint through message when resolveStatus reports failure.
     */
    fun handlePermissionAction(action: ResolutionAction, p: CalendarAccessStatus) {
        // Branches follow the declaration order of ResolutionAction's constants.
        when (action.ordinal) {
            // Permission request. The system dialog needs an Activity, so the code first searches
            // for one.
            0 -> {
                var c: Context? = context
                var act: Activity? = null
                // Walks down the wrapper chain. It stops at the first Activity, or at a context
                // that is not a wrapper, in which case act stays null.
                while (c is ContextWrapper) {
                    if (c is Activity) {
                        act = c
                        break
                    }
                    c = c.baseContext
                }
                // On the first tap only: after asking for read and write access, clearing
                // permissionStatus and checking 1500 ms later makes refresh start a new load,
                // which picks up the answer if the user has replied by then.
                if (act != null && !permissionRequested) {
                    permissionRequested = true
                    act.requestPermissions(
                        arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"),
                        11
                    )
                    Handler(Looper.getMainLooper()).postDelayed({
                        permissionStatus = null
                        checking = false
                        refresh()
                    }, 1500L)
                    return
                }
                // Runs on later taps, or when no Activity was found. It tries the checker's own
                // resolution and shows a warning if that fails.
                val grant = ResolutionAction.GRANT_PERMISSION
                if (!CalendarAccessChecker.resolveStatus(context, grant)) {
                    message = Pair(Tone.Warning, CalendarAccessChecker.fixHint(grant))
                    refresh()
                }
            }
            3 -> {
            }
            // Shows the suggested calendar in the background and then reloads the page. Nothing
            // happens when no calendar is suggested.
            5 -> {
                val calendar = p.calendar
                if (calendar != null) {
                    host.scope.launch {
                        CalendarAccessChecker.showCalendar(context, calendar)
                        // Resets both fields so that refresh is free to start a new load.
                        permissionStatus = null
                        checking = false
                        refresh()
                    }
                }
            }
            // In this branch the failure hint goes to the host's title instead of the in-page
            // banner.
            7 -> {
                val open = ResolutionAction.OPEN_CALENDAR_APP
                if (!CalendarAccessChecker.resolveStatus(context, open)) {
                    host.setTitle(CalendarAccessChecker.fixHint(open))
                }
            }
            else -> {
                if (!CalendarAccessChecker.resolveStatus(context, action)) {
                    message = Pair(Tone.Warning, CalendarAccessChecker.fixHint(action))
                    refresh()
                }
            }
        }
    }

    /**
     * Clears the calendar results before the base class runs, so the next refresh checks again.
     * message, syncState and the request flags are kept.
     */
    override fun onShow() {
        model = null; permissionStatus = null; super.onShow()
    }

    /** The screen's [context], as the calendar check (SuspendAction 3) asks for it. */
    fun context(): Context = context
}
