/*
 * Turns a CalendarQuery into one CalendarAccessStatus by running checks in a fixed order:
 * permissions, then the calendar provider's state, then the calendar list, then the target
 * calendar's account, visibility, sync and pending events. The first check that fails returns its
 * verdict, with a headline, detail text, suggested actions and, once a target exists, that
 * calendar. Only a target that passes every check gets OK. pickCalendar and sortCalendars choose
 * the target: only writable calendars count, and a positive selectedId wins over the sorted order.
 * describeIssues builds picker labels from the same flags, and select stores a chosen calendar id
 * in the app's preferences.
 */
package app.calendar

import android.content.Context
import app.util.AiSettings

/**
 * Turns the phone's calendar list into a verdict the user can act on.
 */
object CalendarResolver {
    /** Keeps [calendar] for new events (the check screen compares its account with [account] itself). */
    fun select(ctx: Context, calendar: CalendarInfo2, account: String) {
        // Only the calendar id is stored, under the "calendarId" key; nothing here checks that the
        // calendar is writable.
        AiSettings.sp.edit().putLong("calendarId", calendar.id).apply()
    }


    /** The health check's name for [evaluate]. */
    fun evaluateAccess(query: CalendarQuery): CalendarAccessStatus = evaluate(query)

    /**
     * Check order matters: each later check assumes the earlier ones passed. For example, a
     * blocked provider shows an empty list, so it must be caught before the empty-list check
     * reports NO_CALENDAR.
     */
    fun evaluate(query: CalendarQuery): CalendarAccessStatus {
        // Both permissions are needed to read and add events.
        if (!query.readGranted && !query.writeGranted) {
            // Reached only when neither permission is granted; a single grant is handled next.
            return CalendarAccessStatus(
                CalendarStatus.NO_PERMISSION,
                "Calendar access is off",
                "Android has not allowed Odoo Quick Capture to use your calendar, so " +
                    "events cannot be added or shown. Nothing is stored anywhere else.",
                listOf(ResolutionAction.GRANT_PERMISSION, defaultAction),
                null,
            )
        }
        // Exactly one permission is granted here. The detail text names the granted one first:
        // with only read granted it says "read ... but not to change".
        if (query.readGranted != query.writeGranted) {
            return CalendarAccessStatus(
                CalendarStatus.PERMISSION_PARTIAL,
                "Calendar access is only half allowed",
                "Android allowed this app to ${if (query.readGranted) "read" else "change"} " +
                    "your calendar but not to ${if (query.readGranted) "change" else "read"} " +
                    "it. Both are needed to add an event: open the app's permissions, tap " +
                    "Calendar and choose Allow.",
                listOf(ResolutionAction.GRANT_PERMISSION, defaultAction),
                null,
            )
        }
        // Both permissions are granted from here on, so a refusal comes from the phone, not from
        // Android's permission state.
        if (query.blockedByPhone || query.providerState == PermissionState.DENIED) {
            // Granted, yet the provider refuses to show the user's calendars.
            return CalendarAccessStatus(
                CalendarStatus.BLOCKED_BY_PHONE,
                "Your phone is hiding the calendar from this app",
                "Android says the calendar permission is on, but the phone maker's own " +
                    "permission manager (common on Xiaomi, vivo, OPPO, realme and Samsung " +
                    "\"Sleeping apps\") blocks it, so the app sees an empty calendar. Open " +
                    "the app's permissions and set Calendar to Allow (not \"Ask every time\" " +
                    "or \"Only while using\").",
                listOf(ResolutionAction.GRANT_PERMISSION, defaultAction),
                null,
            )
        }
        // MISSING gets its own verdict and offers ENABLE_CALENDAR_STORAGE instead of
        // GRANT_PERMISSION, because granting again would not help.
        if (query.providerState == PermissionState.MISSING) {
            // The calendar storage app is missing or switched off. Without it no
            // app anywhere can reach the calendar, because every calendar lives
            // there.
            return CalendarAccessStatus(
                CalendarStatus.PROVIDER_MISSING,
                "The phone's calendar storage cannot be reached",
                "All calendars live in a small system app called \"Calendar Storage\". It " +
                    "is switched off, missing or hidden on this phone. Open its page and " +
                    "tap Enable (Settings > Apps > show system apps > Calendar Storage). " +
                    "Until then you can still add events in the Calendar app.",
                listOf(ResolutionAction.ENABLE_CALENDAR_STORAGE, defaultAction),
                null,
            )
        }
        // NO_ANSWER is treated as temporary, so the only fix offered besides the default is
        // opening the Calendar app.
        if (query.providerState == PermissionState.NO_ANSWER) {
            return CalendarAccessStatus(
                CalendarStatus.PROVIDER_NO_ANSWER,
                "The calendar did not answer",
                "The phone's calendar storage did not reply (it may be asleep or still " +
                    "starting). Open the Calendar app once, then check again.",
                listOf(ResolutionAction.OPEN_CALENDAR_APP, defaultAction),
                null,
            )
        }

        // The provider answered normally, so an empty list here means there are really no
        // calendars in this space.
        val calendars = query.calendars
        if (calendars.isEmpty()) {
            // Any non-zero userId is reported as a separate space, and the message includes that
            // number.
            if (query.userId != 0) {
                return CalendarAccessStatus(
                    CalendarStatus.WORK_SPACE,
                    "This copy of the app runs in a separate space",
                    "Your phone runs Odoo Quick Capture inside a work profile, second " +
                        "space or \"Dual apps\" space (user ${query.userId}). Calendars of " +
                        "your main Google account live in the main space, so none can be " +
                        "seen here. Add the Google account inside this space, or use the " +
                        "Calendar app's new-event screen.",
                    listOf(ResolutionAction.ADD_GOOGLE_ACCOUNT, defaultAction),
                    null,
                )
            }
            // With userId 0 and no calendars, three separate fixes are offered, because the detail
            // text cannot tell which cause applies.
            return CalendarAccessStatus(
                CalendarStatus.NO_CALENDAR,
                "No calendar on this phone",
                "Android lists no calendar at all, so there is nowhere to put an event. " +
                    "If your Google account is already on the phone, its Calendar sync is " +
                    "probably off or the Calendar app never opened: open the Calendar app " +
                    "once and wait a minute. Otherwise add your Google account (Settings " +
                    "> Accounts) and turn Calendar sync on.",
                listOf(
                    ResolutionAction.OPEN_CALENDAR_APP,
                    ResolutionAction.OPEN_SYNC_SETTINGS,
                    ResolutionAction.ADD_GOOGLE_ACCOUNT,
                    defaultAction,
                ),
                null,
            )
        }

        // Writable means accessLevel 500 or higher (see CalendarInfo2.isWritable).
        val writable = calendars.filter { it.isWritable }
        // There are calendars, but none passes isWritable, so no target can ever be picked.
        if (writable.isEmpty()) {
            return CalendarAccessStatus(
                CalendarStatus.ALL_READ_ONLY,
                "Every calendar on this phone is read-only",
                "Calendars such as holidays or birthdays only show events. Add a Google " +
                    "account with its own calendar, or open the Calendar app and create one.",
                listOf(
                    ResolutionAction.ADD_GOOGLE_ACCOUNT,
                    ResolutionAction.OPEN_CALENDAR_APP,
                    defaultAction,
                ),
                null,
            )
        }

        // This searches all calendars, not only the writable ones, so a read-only selection is
        // reported by name. pickCalendar filters read-only calendars out, so without this step the
        // same case would come back as "no longer available".
        val chosen = calendars.firstOrNull { it.id == query.selectedId }
        if (chosen != null && !chosen.isWritable) {
            return CalendarAccessStatus(
                CalendarStatus.CHOSEN_READ_ONLY,
                "\"${chosen.accountName}\" is read-only",
                "Nothing was redirected to another calendar. Choose a writable calendar " +
                    "before adding an event.",
                listOf(ResolutionAction.PICK_CALENDAR, defaultAction),
                null,
            )
        }

        // At this point a matching selectedId is already known to be writable. So null means only
        // that selectedId is positive and no calendar with that id is listed. For example,
        // selectedId 7 with calendars 3 and 5 gives CHOICE_REQUIRED.
        val target = pickCalendar(calendars, query.selectedId)
            ?: return CalendarAccessStatus(
                CalendarStatus.CHOICE_REQUIRED,
                "Choose where events should go",
                if (query.selectedId > 0L) {
                    "The calendar you selected is no longer available. Choose it again " +
                        "or select another calendar."
                } else {
                    "Several calendars are available. Choose one explicitly so events " +
                        "go to the right account."
                },
                listOf(ResolutionAction.PICK_CALENDAR, defaultAction),
                null,
            )
        // From here on every verdict carries target, so the screen can act on that specific
        // calendar.
        val name = target.accountName
        val googleEmail = target.email

        // Without any writable Google calendar nothing can reach Google Calendar.
        if (writable.none { it.isGoogle }) {
            // Reached only when target is not Google. Exchange gets its own wording with the
            // account email; every other type, including ones that are neither local nor Exchange,
            // gets the "only on this phone" wording.
            val kind = if (target.accountType.equals("exchange", ignoreCase = true)) {
                "an Exchange account ($googleEmail); they reach that account, not Google Calendar"
            } else {
                "\"$name\", which lives only on this phone: Google Calendar will never show them"
            }
            // The status is NO_GOOGLE_ACCOUNT, yet isUsable counts it as usable: events are still
            // written, just not to Google.
            return CalendarAccessStatus(
                CalendarStatus.NO_GOOGLE_ACCOUNT,
                "No Google account on this phone",
                "Events are saved in $kind. Add your Google account to sync them.",
                listOf(ResolutionAction.ADD_GOOGLE_ACCOUNT, ResolutionAction.PICK_CALENDAR, defaultAction),
                target,
            )
        }

        // Visibility is checked before sync, so a hidden Google calendar with sync off is reported
        // as HIDDEN. Unlike the earlier verdicts, defaultAction is not offered here, and
        // PICK_CALENDAR appears only when at least two calendars are writable.
        if (!target.visible) {
            // A hidden calendar keeps its events out of the user's view, and a
            // hidden Google calendar may also stop syncing until it is enabled.
            return CalendarAccessStatus(
                CalendarStatus.HIDDEN,
                "\"$name\" is switched off in the Calendar app",
                "The calendar exists but is hidden, so events added to it are not shown " +
                    "(and a hidden Google calendar may not sync). Turn it on here, or " +
                    "tick it in the Calendar app's menu.",
                listOf(ResolutionAction.MAKE_VISIBLE, ResolutionAction.OPEN_CALENDAR_APP) +
                    if (writable.size > 1) listOf(ResolutionAction.PICK_CALENDAR) else emptyList(),
                target,
            )
        }
        // Only Google calendars are checked for sync. A non-Google target skips this check and the
        // pending-events check.
        if (target.isGoogle && !target.syncEnabled) {
            return CalendarAccessStatus(
                CalendarStatus.SYNC_OFF,
                "Sync is off for \"$name\"",
                "Events are saved on the phone but this calendar is not being synced, " +
                    "so Google Calendar will not get them. Turn sync on for this calendar " +
                    "here, or turn Calendar sync on in Android's account settings.",
                listOf(
                    ResolutionAction.MAKE_VISIBLE,
                    ResolutionAction.OPEN_SYNC_SETTINGS,
                    ResolutionAction.PICK_CALENDAR,
                ),
                target,
            )
        }
        if (target.isGoogle) {
            // pendingEvents is read only for a Google target; any other target never reports
            // WAITING_TO_SYNC.
            val queued = query.pendingEvents
            // A zero or negative count falls through to OK. For example, 3 gives the headline "3
            // event(s) waiting to reach Google".
            if (queued > 0) {
                return CalendarAccessStatus(
                    CalendarStatus.WAITING_TO_SYNC,
                    "$queued event(s) waiting to reach Google",
                    "The events are on the phone but Google has not received them yet. This " +
                        "is normal for a few minutes; if it stays, check that Calendar sync " +
                        "is on and the phone is online.",
                    listOf(ResolutionAction.OPEN_SYNC_SETTINGS),
                    target,
                )
            }
        }

        // For example, a Google calendar named "Work" gives a headline of the form Events go to
        // "Work" (account email); a local one gives just Events go to "Work".
        val zone = if (target.isGoogle) " ($googleEmail)" else ""
        val note = if (target.isGoogle) {
            "Android syncs this calendar with Google Calendar by itself."
        } else {
            "This calendar stays on the phone."
        }
        // This counts the same calendars as writable.size. Two or more writable calendars offer
        // PICK_CALENDAR; a single one leaves the OK verdict with no actions.
        val others = calendars.count { it.isWritable }.let { count ->
            if (count > 1) listOf(ResolutionAction.PICK_CALENDAR) else emptyList()
        }
        // Reached only when every check above passed for target.
        return CalendarAccessStatus(
            CalendarStatus.OK,
            "Events go to \"$name\"$zone",
            note,
            others,
            target,
        )
    }

    /** Sorts calendars so the preferred one comes first. */
    fun sortCalendars(calendars: List<CalendarInfo2>): List<CalendarInfo2> =
        calendars.sortedWith(
            compareBy<CalendarInfo2> { if (it.isGoogle) 0 else if (it.isLocal) 1 else 2 }
                .thenBy { if (it.isOwnedByUser) 0 else 1 }
                // Last resort: keeps the order stable across runs.
                .thenBy { it.id },
        )

    /** Readable list of why a calendar is not ideal, for the picker. */
    fun describeIssues(calendar: CalendarInfo2): List<String> = buildList {
        // A read-only calendar gets only this label. Its visibility and sync are not described
        // because it cannot be picked anyway.
        if (!calendar.isWritable) add("read-only")
        else {
            // Both of these labels can apply at once. For example, a hidden Google calendar with
            // sync off gets "switched off in the Calendar app" and then "sync off".
            if (!calendar.visible) add("switched off in the Calendar app")
            if (calendar.isGoogle && !calendar.syncEnabled) add("sync off")
        }
    }

    /**
     * The calendar a new event should use. An explicitly chosen writable one
     * wins; otherwise the first in the sorted order. Null when the chosen one
     * is no longer there or nothing is writable.
     */
    fun pickCalendar(calendars: List<CalendarInfo2>, selectedId: Long): CalendarInfo2? {
        // Read-only calendars are removed first, so they can never be returned, even when
        // explicitly selected.
        val writable = calendars.filter { it.isWritable }
        // Sorted order: Google, then local, then other types; within each type, owned before not
        // owned; then lowest id.
        val ordered = sortCalendars(writable)
        // A positive selectedId means an explicit choice. Zero or a negative value falls back to
        // the sorted order.
        if (selectedId > 0L) {
            val chosen = ordered.firstOrNull { it.id == selectedId }
            if (chosen != null) return chosen
            // There is no fallback to the first calendar when the selected one is gone, so
            // evaluate asks the user to choose again instead of writing elsewhere without telling
            // them.
            return null
        }
        // This is null only when no calendar is writable.
        return ordered.firstOrNull()
    }

    /**
     * This is appended as the last action to most verdicts, so the user always has a way to add
     * the event through the Calendar app.
     */
    @JvmField
    val defaultAction = ResolutionAction.USE_CALENDAR_APP
}
