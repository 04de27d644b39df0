package app.ui

import app.calls.CalendarInfoTask
import app.calls.ConversationView
import android.widget.Switch
import android.widget.TextView
import com.synoria.capture.widget.LazyWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.capture.model.OdooErrors
import app.calendar.CalendarAccessStatus
import app.activity3.ConnectionState
import java.io.File
import java.util.Locale

// One coroutine body per caseId; the fields hold what each case captured.
@Suppress("UNCHECKED_CAST")
internal class ScheduleActivityContinuation(
    var receiver: Any?,
    val label: Any?,
    val text: Any?,
    var view: Any?,
    val binding: Any?,
    val host: Any?,
    val layout: Any?,
    val caseId: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Fills the slots for the calendar case (caseId 1). The receiver is unused there, so the form
     * goes into the label slot.
     */
    constructor(
        form: ActivityHost,
        status: TextView,
        connection: ConnectionState,
        phoneCopy: Switch,
        screenHost: ScreenHost,
        conversation: ConversationView,
    ) : this(null, form, status, connection, phoneCopy, screenHost, conversation, 1)

    override suspend fun invoke(scope: CoroutineScope) {
        when (caseId) {
            // Cases 0 (the activity save) and 2 (the extraction search) are in ScheduleActivityContinuation2,
            // 3 (the refresh) and 4 (the undo) in ScheduleActivityContinuation3.
            0, 2, 3, 4 -> throw IllegalArgumentException("ScheduleActivityContinuation case $caseId")
            1 -> {
                runCalendarCase()
            }
        }
    }

    private suspend fun runCalendarCase() {
        val connection = view as ConnectionState
        val bind = binding as Switch
        val hostRef = label as ActivityHost

        val status = withContext(Dispatchers.IO, CalendarStatusTask(host as ScreenHost))
        // A null status counts as not syncing.
        hostRef.odooSyncsCalendar = status?.state == CalendarAccessStatus.ACTIVE
        val calendar = withContext(Dispatchers.IO, CalendarInfoTask(layout as ConversationView, connection))
        (text as TextView).text = buildString {
            append(
                if (calendar != null) {
                    if (calendar.isAvailable()) {
                        val details = calendar.calendar
                        val account = details?.account?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
                        "Calendar: ${details?.name ?: ""}$account. "
                    } else {
                        "${calendar.message}. "
                    }
                } else {
                    ""
                }
            )
            // When neither condition holds nothing is appended, and trim removes the trailing
            // space from the calendar sentence.
            when {
                hostRef.odooSyncsCalendar -> append("Your Odoo already sends meetings to Google Calendar, so a phone copy would show twice.")
                status?.state == CalendarAccessStatus.NOT_INSTALLED -> append("Odoo does not sync to Google by itself here, so this is how it reaches Google Calendar.")
            }
        }.trim()

        // If Odoo already syncs the calendar, the phone copy is unchecked unless the user's saved
        // default turns it on.
        if (hostRef.odooSyncsCalendar && !connection.settings.prefs.getBoolean("phone_copy_default", false)) {
            bind.isChecked = false
        }
        // An unavailable calendar always forces the switch off and locks it, whatever was decided
        // above.
        if (calendar != null && !calendar.isAvailable()) {
            bind.isChecked = false
            bind.isEnabled = false
        }
    }
}
