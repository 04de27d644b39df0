/*
 * Bundles many coroutine bodies into one suspend function object: each constructor fixes a case
 * number and puts the values that body needs into the generic receiver, captured, arg1, arg2 and
 * index slots, and invoke dispatches on that number. Most bodies run blocking work on
 * Dispatchers.IO through a helper task object, then, back in the caller's context, update a form,
 * panel, sheet or toast with the outcome. Cases 14 and 15 return a list instead of Unit. Every
 * slot is read through an unchecked cast, so each case relies on its constructor having stored the
 * right types in the right slots, and a mismatch surfaces as a ClassCastException only when the
 * body runs.
 */
@file:Suppress("UNCHECKED_CAST")

package app.ui

import android.graphics.Bitmap
import android.widget.LinearLayout
import app.activity3.PlanResult as CheckRequest
import app.activity3.ServiceContainer as FieldChecker
import app.google.CheckLine
import outbox.DraftData as Draft
import outbox.DraftStore
import app.activity.ActivityCounter as Counters
import app.capture.model.ConnectionReport
import app.util.DesignSettings
import app.odoo.DateShift
import app.ui3.UndoBar
import app.views.BackgroundJob
import app.views.BackgroundTask
import com.synoria.capture.widget.LazyWidgetProvider
import app.capture.model.OdooErrors
import app.odoo.CreatedRecord
import app.odoo.OdooException
import app.ui.FormWidget as CreateSheet
import app.calls.CaptureController as ResultPanel
import app.ui.Navigator as Host
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.view.Gravity
import android.view.View
import app.assistant.ChatMessage
import app.assistant.Transcript
import app.capture.AlreadyRemoved
import app.rules.CaptureActions as CaptureService
import app.ui.TaskReminderSection as CalendarSheet
import app.capture.NotUndone
import app.capture.PartlyUndone
import app.capture.UndoFailed
import app.capture.UndoRequest
import app.capture.UndoResult
import app.rules.UndoService
import app.capture.Undone
import app.defaults.DefaultValues
import app.domain2.FieldDef
import app.fields.FieldList
import app.calendar.EventCreated
import outbox.HistoryEntry
import outbox.HistoryStore
import app.odoo.DiffLoader
import app.odoo.DiffRows
import app.capture.model.ModelInfo
import app.odoo.RecordTarget
import app.odoo.sync.RecordSearch
import app.form.SearchOptions
import app.stats.Services
import app.stats.StatKind
import app.stats.UsageLog
import app.undo.UndoController
import app.undo.UndoRefresh
import app.util.ButtonFactory
import app.util.HapticFeedback
import app.util.Icons
import app.util.Prefs
import app.views.ImageWork
import app.ui.TextRecognitionTask as ImageScan
import app.util.ViewFactory
import app.stats.clear
import app.stats.read
import app.stats.record
import app.stats.write
import app.capture.model.SessionManager
import app.calendar.CalendarEventSpec
import app.calls.AssistUtils
import app.ui3.ThemedViews
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.widgets.ToastDismiss
import app.ui3.Tone
import com.synoria.capture.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Several coroutine bodies sharing one class. [caseIndex] picks the body; the other
 * fields hold the values that body captured.
 */
internal class SuspendAction3 private constructor(
    private val caseIndex: Int,
    private val receiver: Any?,
    private val captured: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Selects case 5: the sheet goes to receiver, the model to captured, the name to arg1 and the
     * result callback to arg2.
     */
    constructor(sheet: CreateSheet, onResult: (List<Any?>) -> Unit, model: String, name: String) :
        this(5, sheet, model, name, onResult, 0)

    /**
     * Leaves receiver null and shifts the three values into captured, arg1 and arg2; the caller
     * supplies the case number.
     */
    constructor(first: Any?, second: Any?, third: Any?, caseIndex: Int) :
        this(caseIndex, null, first, second, third, 0)

    /**
     * Same slot order as the form above, with receiver filled as well; the case number is chosen
     * by the caller.
     */
    constructor(receiver: Any?, first: Any?, second: Any?, third: Any?, caseIndex: Int) :
        this(caseIndex, receiver, first, second, third, 0)

    /** The compiled launch form (ActionTask5): the continuation slot is null. */
    constructor(receiver: Any?, first: Any?, second: Any?, third: Any?, completion: Continuation<*>?, caseIndex: Int) :
        this(caseIndex, receiver, first, second, third, 0)

    /**
     * Selects case 14, which reads the bitmap from arg2 and the coroutine scope from the invoke
     * input.
     */
    constructor(bitmap: Bitmap) : this(14, null, null, null, bitmap, 0)

    /**
     * Selects case 11: model name in captured, form in arg1, values to save in arg2.
     */
    constructor(form: CaptureFormPanel, model: String, values: Map<String, Any?>) :
        this(11, null, model, form, values, 0)

    /**
     * Selects case 6; captured stays null because that body reads only arg1 and arg2.
     */
    constructor(form: CaptureFormPanel, model: ModelInfo) : this(6, null, null, form, model, 0)

    /**
     * Selects case 15; the limit is kept in index, and case 15 is the only body that reads that
     * slot.
     */
    constructor(model: String, filters: Map<*, *>, limit: Int, options: SearchOptions) :
        this(15, null, model, filters, options, limit)

    /**
     * Selects case 12: the job to wait for is held in receiver and the streamed text in captured.
     */
    constructor(pending: Job?, form: CaptureFormPanel, transcript: Transcript, text: String) :
        this(12, pending, text, form, transcript, 0)

    /** The launch form: passes the coroutine scope on to the one body below. */
    override suspend fun invoke(input: CoroutineScope) {
        // The value returned by the Any? overload is dropped here, so the lists built by cases 14
        // and 15 reach only callers that call invoke(Any?) directly.
        invoke(input as Any?)
    }

    /** Runs the body selected by [caseIndex]; [input] is the coroutine scope (case 10: the delivered list). */
    suspend fun invoke(input: Any?): Any? = when (caseIndex) {
        0 -> {
            // Case 0: a connection probe takes the three captured strings on the IO dispatcher and
            // yields a Result of a ConnectionReport.
            val tester = receiver as ConnectionTester
            val outcome = withContext(
                Dispatchers.IO,
                ConnectionProbe(tester, captured as String, arg1 as String, arg2 as String, null, 1),
            ) as Result<ConnectionReport>
            outcome.onSuccess { tester.showResult("Connected: ${it.summary}", true) }
            outcome.onFailure { tester.showResult(ConnectionTester.errorText(it), false) }
            // Runs after whichever of the two handlers fired, so the tester is finished on success
            // and on failure alike.
            tester.finish()
            Unit
        }
        1 -> {
            val key = captured as String
            // Case 1: loads the option set for one key on the IO dispatcher and clears the loading
            // flag once it arrives.
            val loader = receiver as OptionLoader
            val options = withContext(
                Dispatchers.IO,
                BackgroundTask(arg1 as String, arg2 as ArrayList<*>, null, 5),
            ) as Set<*>
            loader.loading = false
            // The set is cached even when the user has since moved to another key, so a later
            // visit to this key finds it ready.
            loader.cache[key] = options
            // Only redraws if the key is still current; a late response for an older key fills the
            // cache without changing the screen.
            if (loader.currentKey == key) {
                loader.render()
            }
            Unit
        }
        2 -> {
            // Case 2: the event is submitted under the captured name plus ".cal", so "task"
            // becomes "task.cal".
            val result = (receiver as CalendarSheet).phoneCalendarSection
                .submit((captured as String) + ".cal", arg1 as CalendarEventSpec, true)
            ((arg2 as CaptureService).messages as (String) -> Unit)
                .invoke(if (result is EventCreated) "Added to Google Calendar." else "Could not add the event.")
            Unit
        }
        3 -> {
            // Case 3: a single field check runs on the IO dispatcher, and its outcome becomes one
            // more row in the panel's content layout.
            val outcome = withContext(
                Dispatchers.IO,
                BackgroundCall(receiver as FieldChecker, captured as CheckRequest, arg1 as Host, null, 4),
            ) as Result<CheckLine>
            val panel = arg2 as ResultPanel
            outcome.onSuccess { line ->
                (panel.content as LinearLayout).addView(panel.row(line.text, line.ok))
                if (line.ok) {
                    // The shared pass counter moves only for a successful check whose line is
                    // marked ok; failed checks and errors leave it alone.
                    Counters.passed++
                }
            }
            outcome.onFailure { error ->
                (panel.content as LinearLayout).addView(panel.row(ResultPanel.errorText(error), false))
            }
            Unit
        }
        4 -> {
            // Case 4: creates a record on the IO dispatcher, then answers the callback with either
            // the record or an error text, never both.
            val sheet = receiver as CreateSheet
            val outcome = withContext(
                Dispatchers.IO,
                CreateRecordCall(sheet, captured as String, arg1 as String, null, 0),
            ) as Result<CreatedRecord>
            // When the sheet was destroyed during the call, the callback is never invoked.
            if (!sheet.destroyed) {
                val callback = arg2 as (CreatedRecord?, String?) -> Unit
                val error = outcome.exceptionOrNull()
                if (error == null) {
                    callback(outcome.getOrNull(), null)
                } else {
                    val apiError = error as? OdooException
                    // An ACCESS_DENIED code goes through the access-denied formatter, any other
                    // API error keeps its own message, and a null message from either path, or an
                    // error of another type, falls back to the fixed text.
                    val message = if (apiError != null) {
                        (if (apiError.code == "ACCESS_DENIED") {
                            OdooErrors.accessDenied(apiError.message ?: "")
                        } else {
                            apiError.message
                        }) ?: "Odoo did not create it."
                    } else {
                        "Odoo did not create it."
                    }
                    callback(null, message)
                }
            }
            Unit
        }
        5 -> {
            val sheet = receiver as CreateSheet
            // Case 5: the same creation helper in its list mode; a failure is turned into an empty
            // list, so the callback cannot tell a failed call from one with no results.
            val outcome = withContext(
                Dispatchers.IO,
                CreateRecordCall(sheet, captured as String, arg1 as String, null, 1),
            ) as Result<List<Any?>>
            if (!sheet.destroyed) {
                (arg2 as (Any?) -> Unit)(outcome.getOrElse { emptyList<Any?>() })
            }
            Unit
        }
        6 -> {
            val form = arg1 as CaptureFormPanel
            val model = arg2 as ModelInfo
            // Case 6 calls prepare in the caller's context, with no dispatcher switch, and passes
            // its result straight to showPrepared.
            form.showPrepared(model, null, form.service.prepare(model, null, form.attachments))
            Unit
        }
        7 -> {
            val form = receiver as CaptureFormPanel
            val fields = arg1 as ArrayList<FieldDef>
            val preset = arg2 as LinkedHashMap<*, *>
            // Case 7: default values for the given fields are computed on the IO dispatcher from
            // the preset values the user already entered.
            val outcome = withContext(
                Dispatchers.IO,
                BackgroundTask(preset, fields, null, 10),
            ) as Result<DefaultValues>
            val defaults = outcome.getOrNull()
            if (defaults != null) {
                val section = captured as FormSection
                // Identity check: if the user switched to a different section while defaults were
                // loading, the result is dropped rather than written into the wrong section.
                if (form.activeSection === section) {
                    for ((key, value) in defaults.values) {
                        // The section's put takes the value first and the key second.
                        section.put(value, key)
                    }
                    // Warnings about required fields the user left empty are expected; only the rest are shown.
                    val skipped = fields.filter { it.required && !preset.containsKey(it.name) }.map { it.label }
                    // Matching is on the field label followed by a colon: with a required,
                    // unfilled field labelled "Date", a warning "Date: missing" is hidden, but
                    // "Date missing" is still shown.
                    val unexplained = defaults.warnings.filter { warning -> skipped.none { warning.startsWith("$it:") } }
                    if (unexplained.isNotEmpty()) {
                        // At most the first three remaining warnings are shown, one per line,
                        // under the "defaults" notice key.
                        form.showNotice("defaults", unexplained.take(3).joinToString("\n"), DesignSettings.getThemeColors().warning)
                    }
                }
            }
            Unit
        }
        8 -> {
            // Case 8: loads the difference rows for a record target on the IO dispatcher and
            // replaces the form body with a new result panel.
            val form = arg2 as CaptureFormPanel
            val target = captured as RecordTarget
            val outcome = withContext(
                Dispatchers.IO,
                BackgroundCall(receiver as DiffLoader, target, arg1 as Map<*, *>, null, 7),
            ) as Result<List<Any?>>
            outcome.onSuccess { rows ->
                val previous = form.diffPanel
                val panel = app.views.ResultPanel(
                    form.context,
                    rows,
                    target.name.removeSuffix(" (archived)"),
                    if (previous != null) (previous.content as LinkedHashSet<*>).toSet() else DiffRows.initialSelection(rows),
                )
                form.body().removeAllViews()
                form.body().addView(panel.root as LinearLayout)
                form.diffPanel = panel
                // A null text clears any earlier "diff" notice once the new rows are on screen.
                form.showNotice("diff", null)
            }
            outcome.onFailure { error ->
                form.showNotice("diff", OdooErrors.explain(error).text, DesignSettings.getThemeColors().danger)
            }
            Unit
        }
        9 -> {
            // Case 9: writes the draft, with its optional bitmap, on the IO dispatcher and reports
            // a Boolean.
            val form = receiver as CaptureFormPanel
            val saved = withContext(
                Dispatchers.IO,
                BackgroundCall(form, captured as DraftStore, arg1 as Draft, arg2 as Bitmap?, null, 8),
            ) as Boolean
            if (saved) {
                // The draft is cleared before the form closes, and only after a confirmed save; a
                // failed save keeps both the draft and the open form.
                form.clearDraft()
                form.close()
            } else {
                form.showNotice("draft", "The draft could not be saved. Your form is still here.", DesignSettings.getThemeColors().danger)
            }
            Unit
        }
        10 -> {
            // Case 10: here the input is the delivered item list rather than a scope, and the work
            // is moved onto the main dispatcher.
            val items = input as List<*>
            withContext(
                Dispatchers.Main,
                BackgroundCall(captured as CaptureFormPanel, arg1 as FieldList, items, arg2, null, 9),
            )
            Unit
        }
        11 -> {
            val values = arg2 as Map<String, Any?>
            val form = arg1 as CaptureFormPanel
            val autoClose = form.autoClose
            val handler = form.handler
            val service = form.service
            val context = form.context
            // Case 11: the save call runs in the caller's context, and its outcome drives the
            // whole result screen built below.
            val outcome = service.save(captured as String, values)
            form.setBusy(false)
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            val saved = outcome.saved
            for (line in outcome.lines) {
                layout.addView(service.lineView(line))
            }
            val buttons = LinearLayout(context)
            buttons.orientation = LinearLayout.VERTICAL
            // Close is always offered; the button set then differs by outcome, with Back after a
            // failed save and Add another after a successful one.
            val close = ButtonFactory.primary(context, "Close", null, FormAction(form, 17))
            ViewFactory.setMargins(close, context, top = 12)
            buttons.addView(close)
            if (!saved) {
                val back = ButtonFactory.secondary(context, "Back", null, FormAction(form, 18))
                ViewFactory.setMargins(back, context, top = 8)
                buttons.addView(back)
            }
            if (saved) {
                val another = ButtonFactory.secondary(context, "Add another", null, FormAction(form, 19))
                ViewFactory.setMargins(another, context, top = 8)
                buttons.addView(another)
            }
            layout.addView(buttons)
            form.showContent(layout, false)
            if (saved) {
                HapticFeedback.performConfirmHaptic(form.views.card)
            } else {
                HapticFeedback.performRejectHaptic(form.views.card)
            }
            // A missing or non-String title counts as empty, and the form's model label is used
            // instead.
            val title = values["title"] as? String ?: ""
            val label = if (title.isEmpty()) form.model.label else title
            // The history write is wrapped so that an error there cannot stop the rest of the
            // result screen or the auto close.
            runCatching {
                HistoryStore.shared.add(
                    HistoryEntry(
                        0,
                        System.currentTimeMillis(),
                        "Calendar",
                        label,
                        if (saved) "saved" else "failed",
                        "",
                        outcome.lines.joinToString("; ", transform = LineText(19)),
                    ),
                )
            }
            if (saved) {
                form.afterSave()
            }
            // Auto close is scheduled only for a successful save with the preference on, which
            // defaults to true; then the delay is 1000 ms, otherwise no delay is set.
            val delay = if (Prefs.sp.getBoolean("autoClose", true) && saved) 1000L else null
            // Any auto close already posted is cancelled first, so repeated saves never stack two
            // closes, and a failed save leaves none pending.
            handler.removeCallbacks(autoClose)
            if (delay != null) {
                handler.postDelayed(autoClose, delay)
            }
            Unit
        }
        12 -> {
            (receiver as Job?)?.join()
            val form = arg1 as CaptureFormPanel
            val messageId = form.streamingId
            if (messageId != null) {
                val transcript = arg2 as Transcript
                val text = captured as String
                // Nothing changes unless a message is still streaming, the assistant still holds
                // this same transcript instance, and the transcript is open; all checks after the
                // first run under the transcript's lock.
                if (form.assistant.transcript === transcript) {
                    synchronized(transcript.lock) {
                        if (!transcript.closed) {
                            val messages = transcript.messages
                            val position = messages.indexOfFirst { it.id == messageId }
                            if (position >= 0) {
                                val old = messages[position]
                                // Carriage returns are removed before the text is clipped to 20000
                                // characters by the transcript's limits.
                                val clipped = transcript.limits.clip(20000, text.replace("\r", ""))
                                // The new message keeps the old id, role, time and extra; only the
                                // text and the last argument differ from the old entry.
                                messages[position] = ChatMessage(old.id, old.role, clipped, old.time, old.extra, false)
                                transcript.publish()
                            }
                        }
                    }
                }
            }
            Unit
        }
        13 -> {
            // Case 13: runs the query through the given function on the IO dispatcher; success
            // passes the raw value on, failure passes the described error.
            val query = captured as RemoteQuery
            val outcome = withContext(
                Dispatchers.IO,
                BackgroundTask(receiver as (Any?) -> Any?, query, null, 13),
            ) as Result<Any?>
            val onSuccess = arg1 as (Any?) -> Unit
            outcome.onSuccess { onSuccess(it) }
            val onError = arg2 as (Any?) -> Unit
            outcome.onFailure { onError(RemoteQuery.describe(it)) }
            Unit
        }
        14 -> {
            val bitmap = arg2 as Bitmap
            val scope = input as CoroutineScope
            // Both scans run at once; their results are joined in start order.
            val first = scope.async(block = ImageScan(bitmap, null, 1))
            val second = scope.async(block = ImageWork(bitmap, null, 17))
            (first.await() as Collection<Any?>) + (second.await() as Iterable<Any?>)
        }
        15 -> {
            val model = captured as String
            val filters = arg1 as Map<*, *>
            // Case 15: the limit comes from the index slot, filled only by the search constructor.
            val limit = index
            val options = arg2 as SearchOptions
            // Any failure, including getting the session client or its field list, yields an empty
            // list instead of an exception.
            runCatching {
                val client = SessionManager.instance.client()
                RecordSearch.find(client, RecordSearch.buildDomain(filters, client.fields(model)), limit, options)
            }.getOrElse { emptyList<Any?>() }
        }
        16 -> {
            // Case 16: performs the undo on the IO dispatcher, then corrects the statistics and
            // shows a toast for the result.
            val result = withContext(
                Dispatchers.IO,
                BackgroundTask(arg1 as UndoService, arg2 as UndoRequest, null, 24),
            ) as UndoResult
            val controller = receiver as UndoController
            val record = captured as RecordRef
            val undone = result is Undone
            // Statistics and the last capture change only for full, partial or already removed
            // results; other results only get the toast.
            if (undone || result is PartlyUndone || result is AlreadyRemoved) {
                val stats = Services.stats()
                // Take the undone capture back out of today's count.
                synchronized(stats) {
                    val day = stats.data().getJSONObject("days").optJSONObject(stats.today().toString())
                    if (day != null) {
                        val count = day.optInt("cap")
                        // The count never drops below zero: a day with cap 3 is stored as 2, while
                        // a day with 0 or no entry is left as is and nothing is written.
                        if (count > 0) {
                            day.put("cap", count - 1)
                            stats.store.write(stats.data().toString())
                        }
                    }
                }
                Services.stats().record(StatKind.UNDONE)
                val last = Services.lastCapture().store
                val saved = last.read()
                // The last capture is cleared only when both its model and its id match the undone
                // record; a record with a null id never matches.
                if (saved.optString("m") == record.model && saved.optInt("i") == record.id) {
                    last.clear()
                }
                // The refresh runs in the screen owner's scope on the IO dispatcher, so it does
                // not hold up the toast below.
                controller.screen.owner.scope.launch(Dispatchers.IO, block = UndoRefresh(controller, null, 0))
            }
            val toaster = controller.toast
            val message = result.message
            // Full and already-removed results read as success, partial and not-undone ones as
            // warnings, and failures and any other subtype as danger.
            val tone = when (result) {
                is Undone, is AlreadyRemoved -> Tone.Success
                is PartlyUndone, is NotUndone -> Tone.Warning
                is UndoFailed -> Tone.Danger
                // UndoResult is the open FailureBase; any other outcome is shown as a failure.
                else -> Tone.Danger
            }
            // Any toast already showing is hidden first, so only one toast is on screen at a time.
            toaster.hide(false)
            val context = toaster.context
            val theme = DesignSettings.getThemeColorsFor(context)
            val row = AssistUtils.createLinearLayout(context, 0)
            row.gravity = Gravity.CENTER_VERTICAL
            // The row's background color depends on whether the current theme is dark.
            row.background = ThemedViews.rounded(toaster.context, if (theme.dark) -12961220 else -13882322, 8)
            row.elevation = DesignSettings.dpFloat(context, 4.0f)
            row.setPaddingRelative(
                DesignSettings.dpToPx(context, 16),
                DesignSettings.dpToPx(context, 12),
                DesignSettings.dpToPx(context, 16),
                DesignSettings.dpToPx(context, 12),
            )
            // Ordinals 2 to 4 each get their own accent for the icon; any other ordinal uses the
            // default.
            val accent = when (tone.ordinal) {
                2 -> -5329230
                3 -> -19648
                4 -> -39806
                else -> -1
            }
            // Only the Success tone gets the check icon; every other tone uses the info icon.
            val icon = Icons.tinted(
                context,
                if (tone == Tone.Success) R.drawable.ic_check else R.drawable.ic_info,
                accent,
                20,
            )
            val params = LinearLayout.LayoutParams(DesignSettings.dpToPx(context, 20), DesignSettings.dpToPx(context, 20))
            params.marginEnd = DesignSettings.dpToPx(context, 10)
            row.addView(icon, params)
            row.addView(
                TextStyles.create(context, message, TextStyle2.Subhead, -1),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f),
            )
            row.contentDescription = message
            // The content description plus a polite live region let screen readers announce the
            // message without cutting off other speech.
            row.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            toaster.show(row)
            // The dismiss task is stored on the toaster and posted to run after 6000 ms.
            val dismiss = ToastDismiss(5, toaster)
            toaster.dismissTask = dismiss
            toaster.handler.postDelayed(dismiss, 6000L)
            Unit
        }
        17 -> {
            // Case 17: runs the usage log call on the IO dispatcher, then invokes the prefs change
            // callback in the caller's context once it has finished.
            withContext(
                Dispatchers.IO,
                BackgroundCall(captured as String, arg1 as UsageLog, arg2 as () -> Unit, null, 11),
            )
            ((receiver as JsonPrefs).onChanged as () -> Unit)()
            Unit
        }
        else -> {
            // Any case number not listed above lands here: the date shift is reversed on the IO
            // dispatcher, the widgets are refreshed, and the undo bar is dismissed whatever the
            // outcome.
            val host = arg1 as Host
            val outcome = withContext(
                Dispatchers.IO,
                BackgroundJob(arg2 as DateShift, null, 28),
            ) as Result<Any?>
            runCatching {
                // A refresh error is ignored so that it cannot keep the undo bar from being
                // dismissed or the message from being shown.
                LazyWidgetProvider.refreshAll(host.context.applicationContext)
            }
            (captured as UndoBar).dismiss()
            val message = if (outcome.isSuccess) {
                "Put back on their old dates."
            } else {
                // A failed Result always carries its exception, so the empty RuntimeException is
                // there only to satisfy the non-null parameter.
                OdooErrors.messageFor(outcome.exceptionOrNull() ?: RuntimeException())
            }
            host.showMessage(message)
            Unit
        }
    }
}

/** The form's type. */
private val CaptureFormPanel.model: ModelInfo get() = chatInfo

/** The record's id in Odoo. */
private val RecordRef.id: Int? get() = ref?.id
