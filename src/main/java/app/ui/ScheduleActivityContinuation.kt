/*
 * Runs one of five coroutine bodies picked by caseId, each reading its inputs back from the
 * untyped fields by cast. Each constructor's field placement must match the casts in its run
 * method. Each body does its slow work through withContext on the IO or Default dispatcher, then
 * updates views, caches or the widget with the outcome.
 */
package app.ui

import app.calls.CalendarInfoTask
import app.calls.ConversationView
import app.calls.InvokeTask
import app.calls.PlanItemTask
import app.calls.UndoRemoval
import app.ui.PanelAction
import android.widget.LinearLayout
import app.action.QuietScreen
import app.activity2.LeadRow
import android.widget.Switch
import android.widget.TextView
import app.util.ModelNames
import com.synoria.capture.assist.AssistExtractionInput
import app.activity.ActivityCounter as SessionStats
import com.synoria.capture.widget.LazyWidgetProvider
import app.overlay.ExtractionModel
import app.address.Extraction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.activity2.PlanCache
import app.activity2.PlanItemHolder
import app.activity2.TodayData
import app.ui3.Tone
import app.ui.PageRunner as PayloadHolder
import app.capture.model.OdooErrors
import app.activity3.ActivityRequest
import app.calendar.CalendarAccessStatus
import app.activity3.ConnectionState
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.Continuation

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
     * Case 1 (calendar): label holds the host form, text the status line, view the connection,
     * binding the phone-copy switch, host the screen host and layout the conversation view.
     */
    constructor(
        form: ActivityHost,
        status: TextView,
        connection: ConnectionState,
        phoneCopy: Switch,
        screenHost: ScreenHost,
        conversation: ConversationView,
    ) : this(null, form, status, connection, phoneCopy, screenHost, conversation, 1)

    /**
     * Case 4: receiver gets the item holder and label gets the key, so the first two arguments
     * swap places in the fields.
     */
    constructor(
        key: String,
        item: PlanItemHolder,
        day: TodayData,
        panel: PayloadHolder,
        container: LinearLayout,
        action: Function2<*, *, *>,
        date: LocalDate,
    ) : this(item, key, day, panel, container, action, date, 4)

    /**
     * Case 3: the message supplier goes to text and the fallback title to label, and view stays
     * null.
     */
    constructor(
        form: QuietScreen,
        message: (() -> Any?)?,
        fallback: String,
        onRemoved: () -> Any?,
        remove: Function1<*, *>,
        item: LeadRow,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    ) : this(form, fallback, message, null, onRemoved, remove, item, 3)

    override suspend fun invoke(scope: CoroutineScope) {
        when (caseId) {
            0 -> {
                runActivityCase()
            }
            1 -> {
                runCalendarCase()
            }
            2 -> {
                runSearchCase()
            }
            3 -> {
                runRefreshCase()
            }
            else -> {
                runUndoCase()
            }
        }
    }

    private suspend fun runActivityCase() {
        // Receiver is the draft; the mode field is read twice, once as a task argument and again
        // to pick the success message.
        val host = receiver as ActivityDraft
        val outcome = withContext(
            Dispatchers.IO,
            SaveActivityTask(
                host,
                label as String,
                text as ActivityRequest,
                view as Map<*, *>,
                binding as File,
                this.host as ActivityMode,
            ),
        )
        // The busy flags are cleared before either branch runs, so the buttons come back whether
        // the save threw or returned.
        host.saving = false
        host.busyLabel = ""
        // A thrown failure only adds an error bubble; onSuccess below skips it.
        outcome.exceptionOrNull()?.let {
            host.c.messages.addView(host.c.bubble(OdooErrors.describeText(it), false))
            host.updateButtons()
        }
        val options = layout as ActivityOptions
        val mode = this.host as ActivityMode
        outcome.onSuccess { saved ->
            val write = saved.write
            // A returned write can still be rejected. Then its error text, or "Not saved." when it
            // has none, comes first, then one row per message of each issue that has messages,
            // then a help card when errorHelp yields one.
            if (!write.succeeded()) {
                host.c.messages.addView(host.c.bubble(write.errorMessage() ?: "Not saved.", false))
                val withMessages = write.response.issues.filter { it.detail.messages.isNotEmpty() }
                for (issue in withMessages) {
                    for (message in issue.detail.messages) {
                        host.c.messages.addView(host.c.issueRow(message))
                    }
                }
                options.errorHelp?.helpCardFor(write.errorMessage())?.let { host.c.appendCard(it) }
                host.updateButtons()
            } else {
                SessionStats.savedCount++
                host.saved = true
                host.updateButtons()
                when (mode) {
                    ActivityMode.SCHEDULE -> {
                        host.c.messages.addView(host.c.bubble("Activity scheduled in Odoo (#${write.id}).", true))
                        saved.scheduledActivity?.let { activity ->
                            for (row in host.c.activityViews(activity)) {
                                host.c.messages.addView(row)
                            }
                        }
                        host.closeAfterSuccess()
                    }
                    ActivityMode.MARK_DONE -> {
                        // The record is named by its model label in lower case; a noteId of 42
                        // gives "note #42", while 0 or less gives "note added".
                        val record = ModelNames.labelFor(host.model ?: "").lowercase(Locale.ROOT)
                        val note = if (saved.noteId > 0) "#${saved.noteId}" else "added"
                        host.c.messages.addView(
                            host.c.bubble("Logged as done on the $record (note $note in the chatter).", true)
                        )
                        host.closeAfterSuccess()
                    }
                    ActivityMode.DONE_AND_NEXT -> {
                        val followUp = saved.followUp
                        // A follow-up the server did not schedule itself opens a new draft for the
                        // same record, prefilled with its suggestion, and this screen is not
                        // closed. Otherwise, including a null follow-up, the screen closes after
                        // the bubble.
                        if (followUp != null && !followUp.autoScheduled) {
                            host.host.navigateTo(
                                ActivityDraft(
                                    host.model,
                                    host.recordId,
                                    host.recordName,
                                    followUp.suggestion,
                                    null,
                                    origin = host.origin,
                                )
                            )
                        } else {
                            host.c.messages.addView(host.c.bubble("Done. Odoo scheduled the next activity for you.", true))
                            host.closeAfterSuccess()
                        }
                    }
                }
            }
        }
    }

    private suspend fun runCalendarCase() {
        val connection = view as ConnectionState
        val bind = binding as Switch
        val hostRef = label as ActivityHost

        // The sync flag is true only for an ACTIVE status, so a null status counts as not syncing.
        val status = withContext(Dispatchers.IO, CalendarStatusTask(host as ScreenHost))
        hostRef.odooSyncsCalendar = status?.state == CalendarAccessStatus.ACTIVE
        val calendar = withContext(Dispatchers.IO, CalendarInfoTask(layout as ConversationView, connection))
        (text as TextView).text = buildString {
            append(
                if (calendar != null) {
                    if (calendar.isAvailable()) {
                        val details = calendar.calendar
                        // The account is shown in parentheses only when it is non-empty, for
                        // example "Calendar: Work (Personal). ".
                        val account = details?.account?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
                        "Calendar: ${details?.name ?: ""}$account. "
                    } else {
                        "${calendar.message}. "
                    }
                } else {
                    ""
                }
            )
            // At most one explanatory sentence is added; trim drops the trailing space when none
            // is.
            when {
                hostRef.odooSyncsCalendar -> append("Your Odoo already sends meetings to Google Calendar, so a phone copy would show twice.")
                status?.state == CalendarAccessStatus.NOT_INSTALLED -> append("Odoo does not sync to Google by itself here, so this is how it reaches Google Calendar.")
            }
        }.trim()

        // When the server already syncs, the switch is turned off unless phone_copy_default is
        // set; the preference reads as false when absent.
        if (hostRef.odooSyncsCalendar && !connection.settings.prefs.getBoolean("phone_copy_default", false)) {
            bind.isChecked = false
        }
        // This check runs last, so an unavailable calendar leaves the switch off and locked
        // whatever the preference said.
        if (calendar != null && !calendar.isAvailable()) {
            bind.isChecked = false
            bind.isEnabled = false
        }
    }

    private suspend fun runSearchCase() {
        val zContext = receiver as ZContext
        val queryStr = binding as String
        val searchData = withContext(
            Dispatchers.Default,
            ExtractTask(zContext, host as AssistExtractionInput, queryStr, layout as ExtractionModel),
        ) ?: Extraction()

        // Results are applied only while the host is attached and requestKey still equals the key
        // this run captured; otherwise they are dropped.
        if (zContext.hostActivity != null && zContext.requestKey == label as String?) {
            zContext.extracting = false
            zContext.extraction = searchData
            zContext.renderExtraction()

            zContext.views.suggestions.removeAllViews()
            zContext.views.extractButton.isEnabled = true
            (text as ActionTask2).finish()
            (view as PanelAction).dismiss()

            // If the input was edited while extraction ran, the suggestion is cleared because it
            // no longer matches the text.
            if (zContext.inputField().text.toString() != queryStr) {
                zContext.showSuggestion(null)
            }
            zContext.updateSaveButton()
        }
    }

    private suspend fun runRefreshCase() {
        val form = receiver as QuietScreen
        // On failure only the title changes, so the records list and the view stay as they were.
        val outcome = withContext(Dispatchers.IO, InvokeTask(host as Function1<*, *>))
        if (outcome.isFailure) {
            form.host.setTitle(OdooErrors.message(outcome.exceptionOrNull() ?: RuntimeException()))
            return
        }
        val removed = layout as LeadRow
        // A null list stays null; otherwise every row with the removed id is dropped.
        form.records = form.records?.filter { it.id != removed.id }
        val message = text as (() -> String?)?
        form.host.setTitle(message?.invoke() ?: label as String)
        form.render()
        (binding as () -> Any?).invoke()
        // This task and the widget refresh run only after the redraw and onRemoved; runCatching
        // swallows a widget failure.
        withContext(Dispatchers.IO, PostRemovalTask())
        runCatching {
            val appContext = form.host.context().applicationContext
            LazyWidgetProvider.requestUpdate(appContext)
        }
    }

    private suspend fun runUndoCase() {
        val layoutContainer = binding as LinearLayout
        val ctx = receiver as PlanItemHolder
        val itemIdStr = label as String
        val job = view as PayloadHolder
        // A null result is handled as a failure, whether the task threw or returned null.
        val outcome = withContext(Dispatchers.IO, PlanItemTask(host as Function2<*, *, *>, layout as LocalDate))
        val undoResult = outcome.getOrNull()

        if (undoResult == null) {
            // The item is unmarked in the cached plan before onChanged redraws, so the row
            // reappears as the banner says.
            PlanCache.current().unmarkHandled(itemIdStr, ctx, text as TodayData)
            (job.onChanged as () -> Any?).invoke()
            val exception = outcome.exceptionOrNull() ?: RuntimeException()
            job.showBanner(layoutContainer, "${OdooErrors.message(exception)} The row is back.", Tone.Danger, null)
        } else {
            val appContext = (job.host as ScreenHost).context().applicationContext
            LazyWidgetProvider.requestUpdate(appContext)

            // The banner offers Undo only when the result carries undo data.
            val actionData = undoResult.undo?.let { Pair("Undo", UndoRemoval(job, itemIdStr, ctx, it)) }
            job.showBanner(layoutContainer, undoResult.message, Tone.Success, actionData)
        }
    }
}
