/*
 * Works out whether the app can use the phone's calendar, and what to show or tell the user when
 * it cannot. loadState checks permissions and app-ops, queries the calendar list through
 * CalendarQuery2 with one retry, and packs everything into a CalendarQuery. resolveStatus passes
 * that to CalendarResolver and picks a screen state. The fix helpers map a ResolutionAction to a
 * CalendarFix, then to a settings intent or, when none can be opened, to written steps.
 * showCalendar and testEvent write to the calendar provider on the IO dispatcher.
 */
package app.calendar

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.content.ContentUris
import android.content.ContentValues
import app.ui3.Tone
import calendar.sync.CalendarStore
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.activity.CalendarResult
import event.EventDraft

/** The phone calendar's state, its verdict, and the ways to fix it. */
internal object CalendarAccessChecker {

    /** The Calendar app's new-event screen, filled in from [extras]. */
    fun insertIntent(extras: app.intent.IntentExtras): Intent =
        extras(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /**
     * Builds a CalendarQuery in three steps: a permission snapshot, the user number, then a
     * calendar query. The query runs only when read and write are both granted and app-ops blocks
     * neither. Any exception from the permission checks counts as nothing granted. When the query
     * is skipped, calendars stays empty, providerState stays OK and roomVisible is just canRead &&
     * canWrite.
     */
    internal fun loadState(ctx: Context, wantEvents: Boolean, calendarId: Long): CalendarQuery {
        val q = CalendarQuery2(ctx)
        val perm = try {
            val canRead = ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
            val canWrite = ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
            // True when a granted permission is still blocked, because isOpAllowed returns true
            // for a blocked op. For example, canRead granted with READ_CALENDAR in MODE_IGNORED
            // gives true, and the query below is skipped.
            val truthByAppOps = (canRead && q.isOpAllowed(AppOpsManager.OPSTR_READ_CALENDAR)) ||
                    (canWrite && q.isOpAllowed(AppOpsManager.OPSTR_WRITE_CALENDAR))
            PermissionSnapshot(canRead, canWrite, truthByAppOps)
        } catch (e: Exception) {
            PermissionSnapshot(
                canRead = false,
                canWrite = false,
                truthByAppOps = false
            )
        }

        // Android user number of this process; 0 when it cannot be read.
        val profile = try {
            android.os.Process.myUid() / 100000
        } catch (e: Exception) {
            0
        }

        var calendars: List<CalendarInfo2> = emptyList()
        var pending = 0
        var permState = PermissionState.OK

        val roomVisible = if (perm.canRead && perm.canWrite && !perm.truthByAppOps) {
            // Exceptions are folded into results so the retry and the mapping below see one type:
            // SecurityException becomes Denied, and anything else becomes Unavailable.
            var got: CalendarResult = try {
                q.queryCalendars()
            } catch (e: SecurityException) {
                CalendarResult.Denied
            } catch (e: Exception) {
                CalendarResult.Unavailable()
            }
            // Retries once after 400 ms, and only for NoAnswer or Unavailable; Denied and Missing
            // are final. The sleep blocks the calling thread.
            if (got is CalendarResult.NoAnswer || got is CalendarResult.Unavailable) {
                Thread.sleep(400)
                got = try {
                    q.queryCalendars()
                } catch (e: SecurityException) {
                    CalendarResult.Denied
                } catch (e: Exception) {
                    CalendarResult.Unavailable()
                }
            }
            // NoAnswer and Unavailable both become NO_ANSWER, so callers cannot tell a silent
            // provider from rejected projections.
            permState = when (got) {
                is CalendarResult.Denied -> PermissionState.DENIED
                is CalendarResult.NoAnswer -> PermissionState.NO_ANSWER
                is CalendarResult.Unavailable -> PermissionState.NO_ANSWER
                is CalendarResult.Missing -> PermissionState.MISSING
                is CalendarResult.CalendarListResult -> PermissionState.OK
            }
            // Any result other than CalendarListResult leaves the list empty.
            calendars = (got as? CalendarResult.CalendarListResult)?.calendars ?: emptyList()
            val chosen = CalendarResolver.pickCalendar(calendars, calendarId)
            // Pending events are counted only when asked for and when the picked calendar is a
            // Google one; a failing count becomes 0.
            if (wantEvents && chosen != null && chosen.isGoogle) {
                pending = runCatching { countPendingEvents(ctx, chosen.id) }.getOrDefault(0)
            }
            // Once the query has run, roomVisible is true whatever it returned, Denied included.
            true
        } else {
            perm.canRead && perm.canWrite
        }

        return CalendarQuery(
            roomVisible = roomVisible,
            calendars = calendars,
            selectedId = calendarId,
            pendingEvents = pending,
            readGranted = perm.canRead,
            writeGranted = perm.canWrite,
            blockedByPhone = perm.truthByAppOps,
            providerState = permState,
            userId = profile
        )
    }

    /**
     * Counts events in calendar id that are changed locally (DIRTY=1), not deleted, and have no
     * _SYNC_ID, which the sync adapter sets once the server has the event. A non-positive id, a
     * null cursor or any exception gives 0. For id 42 the selection argument is "42".
     */
    private fun countPendingEvents(ctx: Context, id: Long): Int {
        if (id <= 0) return 0
        return try {
            ctx.contentResolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.CALENDAR_ID}=? AND " +
                        "${CalendarContract.Events.DIRTY}=1 AND " +
                        "${CalendarContract.Events.DELETED}=0 AND " +
                        "${CalendarContract.Events._SYNC_ID} IS NULL",
                arrayOf(id.toString()),
                null
            ).use { c -> c?.count ?: 0 }
        } catch (e: Exception) { 0 }
    }

    /**
     * Loads state with pending events counted and lets CalendarResolver.evaluate judge it. When
     * the verdict is usable, names a calendar and the query ran, it returns a CalendarFailure
     * carrying that calendar and an optional warning; in every other case it returns a
     * CalendarActivation wrapping the verdict.
     */
    internal fun resolveStatus(wrapper: ContextThemeWrapper, calendarId: Long): CalendarEntryState {
        val state = loadState(wrapper, true, calendarId)
        val summary = CalendarResolver.evaluate(state)
        val chosen = summary.calendar
        val next = if (summary.isUsable && chosen != null && state.roomVisible) {
            val name = chosen.accountName
            // Only these three statuses get a warning; a usable verdict with any other status
            // carries null.
            val wallet = when (summary.status) {
                CalendarStatus.NO_GOOGLE_ACCOUNT -> "\"$name\" is not a Google calendar, so " +
                        "Google Calendar will not show the event."
                CalendarStatus.SYNC_OFF -> "Sync is off for \"$name\", so Google Calendar " +
                        "will not get the event until it is turned on."
                CalendarStatus.HIDDEN -> "\"$name\" is switched off in the Calendar app, so " +
                        "the event will not show there until you turn it on."
                else -> null
            }
            CalendarFailure(chosen, wallet)
        } else {
            CalendarActivation(summary)
        }
        return next
    }

    /**
     * Copies the draft's string, long and boolean extras, in that order. A key present in more
     * than one map ends with the later value, since putExtra replaces an existing key.
     */
    internal fun buildInsertIntent(draft: EventDraft): Intent {
        val intent = Intent(Intent.ACTION_INSERT, Uri.parse("content://com.android.calendar/events"))
        for ((key, value) in draft.stringExtras) {
            intent.putExtra(key, value)
        }
        for ((key, value) in draft.longExtras) {
            intent.putExtra(key, value)
        }
        for ((key, value) in draft.booleanExtras) {
            intent.putExtra(key, value)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /**
     * Turns a fix into an intent and starts it. Returns false when the fix has no screen
     * (PICK_CALENDAR, SHOW_CALENDAR, ADD_MANUALLY) or when startActivity throws, for example when
     * no app handles the intent. The when is exhaustive, so a new CalendarFix constant needs a
     * branch here.
     */
    internal fun openFix(ctx: Context, fix: CalendarFix): Boolean {
        val target = when (fix) {
            CalendarFix.GRANT_PERMISSION -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null)
            )
            CalendarFix.ADD_GOOGLE_ACCOUNT -> Intent(Settings.ACTION_ADD_ACCOUNT)
                .putExtra(Settings.EXTRA_ACCOUNT_TYPES, arrayOf("com.google"))
            CalendarFix.TURN_ON_SYNC -> Intent(Settings.ACTION_SYNC_SETTINGS)
            CalendarFix.PICK_CALENDAR,
            CalendarFix.SHOW_CALENDAR,
            CalendarFix.ADD_MANUALLY -> null
            CalendarFix.OPEN_CALENDAR_APP -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)
            // Opens the system details page of the calendar provider package, where a disabled
            // provider can be enabled.
            CalendarFix.ENABLE_CALENDAR_STORAGE -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", "com.android.providers.calendar", null)
            )
        }
        // NEW_TASK is added because ctx may be a Context that is not an Activity. A null target
        // returns false before any start is attempted.
        val intent = target?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return false
        return try {
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Gives written steps for every fix, shown when openFix cannot open a screen. Like openFix it
     * is exhaustive, so both need a branch for each new constant.
     */
    internal fun fixInstructions(fix: CalendarFix): String = when (fix) {
        CalendarFix.GRANT_PERMISSION ->
            "Open Android Settings > Apps > Odoo Quick Capture > Permissions > Calendar > Allow."
        CalendarFix.ADD_GOOGLE_ACCOUNT ->
            "Open Android Settings > Passwords & accounts > Add account > Google."
        CalendarFix.TURN_ON_SYNC ->
            "Open Android Settings > Passwords & accounts > your Google account > Account sync > turn Calendar on."
        CalendarFix.PICK_CALENDAR ->
            "Pick a calendar from the list below."
        CalendarFix.OPEN_CALENDAR_APP ->
            "Open the Calendar app on your phone."
        CalendarFix.SHOW_CALENDAR ->
            "Open the Calendar app > menu (three lines) > tick your calendar, then Settings > your account > Sync on."
        CalendarFix.ENABLE_CALENDAR_STORAGE ->
            "Open Android Settings > Apps > show system apps > Calendar Storage > Enable."
        CalendarFix.ADD_MANUALLY ->
            "Open the Calendar app and add the event there."
    }

    /** The fix behind a verdict's action. */
    private fun fixFor(action: ResolutionAction): CalendarFix = when (action) {
        // Only these three action names differ from their fixes. Every other ResolutionAction must
        // share its name with a CalendarFix constant; otherwise valueOf throws
        // IllegalArgumentException, and both resolveStatus(ctx, action) and fixHint fail.
        ResolutionAction.OPEN_SYNC_SETTINGS -> CalendarFix.TURN_ON_SYNC
        ResolutionAction.MAKE_VISIBLE -> CalendarFix.SHOW_CALENDAR
        ResolutionAction.USE_CALENDAR_APP -> CalendarFix.OPEN_CALENDAR_APP
        else -> CalendarFix.valueOf(action.name)
    }

    /** Opens the fix for [action]; false when there is nothing to open. */
    internal fun resolveStatus(ctx: Context, action: ResolutionAction): Boolean = openFix(ctx, fixFor(action))

    /** Written steps for [action], for when [resolveStatus] returns false. */
    internal fun fixHint(action: ResolutionAction): String = fixInstructions(fixFor(action))

    /** Makes [calendar] visible in the phone's calendar app. */
    internal suspend fun showCalendar(ctx: Context, calendar: CalendarInfo2) {
        // Runs the provider update on the IO dispatcher. runCatching swallows any failure and the
        // row count is dropped, so callers get no sign of whether the calendar changed.
        withContext(Dispatchers.IO) {
            runCatching {
                val values = ContentValues().apply { put(CalendarContract.Calendars.VISIBLE, 1) }
                ctx.contentResolver.update(
                    ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendar.id), values, null, null
                )
            }
        }
    }

    /**
     * Adds a 15-minute test event tomorrow to the verdict's calendar, reads it back and removes it
     * again; the outcome as a banner tone and text.
     */
    internal suspend fun testEvent(ctx: Context, status: CalendarAccessStatus): Pair<Tone, String> {
        // Without a chosen calendar nothing is written, and a warning comes back at once.
        val calendar = status.calendar ?: return Pair(Tone.Warning, "No calendar is chosen yet.")
        return withContext(Dispatchers.IO) {
            runCatching {
                // Starts 86_400_000 ms (24 hours) from now; the end below is 900_000 ms (15
                // minutes) after that.
                val start = System.currentTimeMillis() + 86_400_000L
                // insertEvent returns the new row id, which addresses the event for both the
                // read-back and the delete.
                val id = CalendarStore(ctx, 1).insertEvent(EventData(calendar.id, "Test event (safe to delete)", start,
                    start + 900_000L, TimeZone.getDefault().id, false, "", "", emptyList(), emptyList(), ""))
                val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
                // A null cursor and zero rows both count as not found.
                val found = ctx.contentResolver.query(uri, arrayOf(CalendarContract.Events._ID), null, null, null)
                    ?.use { it.count > 0 } == true
                ctx.contentResolver.delete(uri, null, null)
                if (found) Pair(Tone.Success, "It works: a test event was added to ${calendar.displayName}, read back and removed again.")
                else Pair(Tone.Warning, "The test event was added but could not be read back from ${calendar.displayName}.")
            }.getOrElse { Pair(Tone.Danger, "The test event could not be added: " + (it.message ?: it::class.java.simpleName)) }
        }
    }
}
