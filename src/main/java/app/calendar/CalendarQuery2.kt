/*
 * Reads the phone's calendar list from the calendar provider and checks app-ops modes for this
 * app. queryCalendars takes an unstable provider client and tries the column sets in
 * calendarColumns, widest first, until the provider accepts one. readCalendars then turns the rows
 * into CalendarInfo2 values, and every failure is reported as a CalendarResult case rather than
 * thrown. isOpAllowed is separate and needs no client.
 */
package app.calendar

import android.app.AppOpsManager
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Process
import android.os.RemoteException
import android.provider.CalendarContract
import app.activity.CalendarResult

class CalendarQuery2(val context: Context) {

    // True when app-ops blocks the operation (mode ignored or errored).
    fun isOpAllowed(op: String): Boolean = runCatching {
        val aom = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From Android Q on, unsafeCheckOpNoThrow is used; earlier versions use the deprecated
        // checkOpNoThrow. Any exception counts as not blocked.
        val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            aom.unsafeCheckOpNoThrow(op, Process.myUid(), context.packageName)
        else
            @Suppress("DEPRECATION")
            aom.checkOpNoThrow(op, Process.myUid(), context.packageName)
        allowed == AppOpsManager.MODE_IGNORED || allowed == AppOpsManager.MODE_ERRORED
    }.getOrDefault(false)

    fun queryCalendars(): CalendarResult {
        val client = context.contentResolver
            .acquireUnstableContentProviderClient(CalendarContract.AUTHORITY)
            ?: return CalendarResult.Missing
        try {
            for (cols in calendarColumns) {
                try {
                    // The first projection the provider accepts decides the result, and use closes
                    // the cursor after reading.
                    val cur: Cursor = client.query(CalendarContract.Calendars.CONTENT_URI, cols, null, null, null)
                        ?: return CalendarResult.NoAnswer
                    return cur.use { CalendarResult.CalendarListResult(readCalendars(it, cols)) }
                } catch (e: IllegalArgumentException) {
                    // Projection not accepted; try the next, smaller one.
                    continue
                }
            }
            // Reached only when every projection throws IllegalArgumentException.
            return CalendarResult.Unavailable()
        } catch (e: SecurityException) {
            return CalendarResult.Denied
        } catch (e: RemoteException) {
            return CalendarResult.NoAnswer
        } catch (e: Exception) {
            return CalendarResult.Unavailable()
        } finally {
            // Closing is always attempted and its errors are ignored, so a close failure never
            // replaces the result.
            runCatching { client.close() }
        }
    }

    companion object {
        /**
         * readCalendars reads columns 0 to 6 by position, so every projection must start with
         * these seven columns in this order.
         */
        private val BASE = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS
        )

        private val USER_OWNED_CALENDAR = BASE + arrayOf(
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.OWNER_ACCOUNT
        )
        private val OWNER_ONLY = BASE + CalendarContract.Calendars.OWNER_ACCOUNT

        /**
         * Widest first: with IS_PRIMARY and OWNER_ACCOUNT, then with OWNER_ACCOUNT only, then the
         * base seven.
         */
        val calendarColumns: List<Array<String>> = listOf(USER_OWNED_CALENDAR, OWNER_ONLY, BASE)

        fun readCalendars(cur: Cursor, cols: Array<String>): List<CalendarInfo2> {
            val out = mutableListOf<CalendarInfo2>()
            // indexOf gives -1 for a column the projection lacks; email is then empty and anyOwner
            // is false, as with the BASE projection.
            val ownedIdx = cols.indexOf(CalendarContract.Calendars.IS_PRIMARY)
            val ownerIdx = cols.indexOf(CalendarContract.Calendars.OWNER_ACCOUNT)
            while (cur.moveToNext()) {
                out.add(
                    CalendarInfo2(
                        id = cur.getLong(0),
                        accountName = cur.getString(2) ?: "",
                        email = if (ownerIdx < 0) "" else cur.getString(ownerIdx) ?: "",
                        accountType = cur.getString(3) ?: "",
                        accessLevel = cur.getInt(4),
                        visible = cur.getInt(5) == 1,
                        syncEnabled = cur.getInt(6) == 1,
                        anyOwner = ownedIdx >= 0 && cur.getInt(ownedIdx) == 1,
                        displayName = cur.getString(1) ?: ""
                    )
                )
            }
            return out
        }
    }
}
