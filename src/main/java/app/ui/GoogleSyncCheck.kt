package app.ui

import app.activity3.RecordReference
import app.activity3.SyncErrorKind
import app.calendar.CalendarAccessChecker
import app.calendar.PermissionState
import app.util.AiSettings
import app.calendar.CalendarQuery
import app.calendar.CalendarResolver
import app.ui3.Tone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loading/refresh work for the sync screen, kept separate from its rendering. */
internal class GoogleSyncCheck(private val s: CalendarCheckScreen) {

    /**
     * Runs the calendar readiness check in the background and stores its result on the screen.
     * If the check itself fails, an empty query and its access status are stored together with an
     * error message.
     */
    suspend fun checkCalendars() {
        // Loading and evaluation run off the main thread, and runCatching turns any exception into
        // a failed result, so the screen always leaves the checking state.
        val result = withContext(Dispatchers.Default) {
            runCatching {
                val query = CalendarAccessChecker.loadState(s.context, true, AiSettings.sp.getLong("calendarId", -1L))
                Pair(query, CalendarResolver.evaluate(query))
            }
        }

        // Cleared on both success and failure, before the results are stored.
        s.checking = false

        result.onSuccess { (query, access) ->
            s.model = query
            s.permissionStatus = access
        }.onFailure {
            // The check itself failed: fall back to an empty query.
            val fallback = CalendarQuery(false, emptyList(), -1L, 0, false, false, false, PermissionState.NO_ANSWER, 0)
            s.model = fallback
            // Access is still evaluated against the empty query, so the stored status matches the
            // stored model.
            s.permissionStatus = CalendarResolver.evaluate(fallback)
            s.message = Tone.Danger to "The check itself failed: ${it::class.java.simpleName}."
        }
        s.body.isAttachedToWindow
        // Redraw only after checking, model, status and message are all set.
        s.refresh()
    }

    /**
     * Reads the server's "sync to Google Calendar" setting in the background. On failure the state
     * becomes unknown, with a message saying so, instead of keeping the old state.
     */
    suspend fun loadSyncState() {
        val result = withContext(Dispatchers.Default) {
            runCatching {
                readOdooGoogleSync(s.host.client)
            }
        }

        s.syncRequested = false
        // Any exception while reading becomes an UNKNOWN state instead of keeping the previous
        // one.
        s.syncState = result.getOrElse {
            RecordReference(
                SyncErrorKind.UNKNOWN,
                "Could not read whether Odoo syncs your meetings to Google. " +
                    "This changes nothing about your meetings.",
            )
        }
        s.refresh()
    }
}
