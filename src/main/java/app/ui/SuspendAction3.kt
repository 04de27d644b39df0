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
     * The sheet is the receiver, model and name are captured and arg1, and the callback is arg2.
     */
    constructor(sheet: CreateSheet, onResult: (List<Any?>) -> Unit, model: String, name: String) :
        this(5, sheet, model, name, onResult, 0)

    constructor(first: Any?, second: Any?, third: Any?, caseIndex: Int) :
        this(caseIndex, null, first, second, third, 0)

    constructor(receiver: Any?, first: Any?, second: Any?, third: Any?, caseIndex: Int) :
        this(caseIndex, receiver, first, second, third, 0)

    /** The compiled launch form (ActionTask5): the continuation slot is null. */
    constructor(receiver: Any?, first: Any?, second: Any?, third: Any?, completion: Continuation<*>?, caseIndex: Int) :
        this(caseIndex, receiver, first, second, third, 0)

    /** Runs the body selected by [caseIndex]; [input] is the coroutine scope. */
    override suspend fun invoke(input: CoroutineScope): Unit = when (caseIndex) {
        0 -> {
            val tester = receiver as ConnectionTester
            val outcome = withContext(
                Dispatchers.IO,
                ConnectionProbe(tester, captured as String, arg1 as String, arg2 as String, null, 1),
            ) as Result<ConnectionReport>
            outcome.onSuccess { tester.showResult("Connected: ${it.summary}", true) }
            outcome.onFailure { tester.showResult(ConnectionTester.errorText(it), false) }
            // finish runs after either outcome has been shown.
            tester.finish()
            Unit
        }
        3 -> {
            val outcome = withContext(
                Dispatchers.IO,
                BackgroundCall(receiver as FieldChecker, captured as CheckRequest, arg1 as Host, null, 4),
            ) as Result<CheckLine>
            val panel = arg2 as ResultPanel
            outcome.onSuccess { line ->
                (panel.content as LinearLayout).addView(panel.row(line.text, line.ok))
                if (line.ok) {
                    // Only passing checks are counted; failures add a row but leave the counter
                    // alone.
                    Counters.passed++
                }
            }
            outcome.onFailure { error ->
                (panel.content as LinearLayout).addView(panel.row(ResultPanel.errorText(error), false))
            }
            Unit
        }
        4 -> {
            val sheet = receiver as CreateSheet
            val outcome = withContext(
                Dispatchers.IO,
                CreateRecordCall(sheet, captured as String, arg1 as String, null, 0),
            ) as Result<CreatedRecord>
            // If the sheet was dismissed meanwhile, the callback is never called.
            if (!sheet.destroyed) {
                val callback = arg2 as (CreatedRecord?, String?) -> Unit
                val error = outcome.exceptionOrNull()
                if (error == null) {
                    callback(outcome.getOrNull(), null)
                } else {
                    val apiError = error as? OdooException
                    // For an OdooException, ACCESS_DENIED is rewritten, and other codes use the
                    // message. A null message, or an error of any other type, falls back to the
                    // fixed text.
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
            val outcome = withContext(
                Dispatchers.IO,
                CreateRecordCall(sheet, captured as String, arg1 as String, null, 1),
            ) as Result<List<Any?>>
            if (!sheet.destroyed) {
                (arg2 as (Any?) -> Unit)(outcome.getOrElse { emptyList<Any?>() })
            }
            Unit
        }
        9 -> {
            val form = receiver as CaptureFormPanel
            val saved = withContext(
                Dispatchers.IO,
                BackgroundCall(form, captured as DraftStore, arg1 as Draft, arg2 as Bitmap?, null, 8),
            ) as Boolean
            // The draft is cleared and the form closed only when the save succeeded; otherwise the
            // form stays open.
            if (saved) {
                form.clearDraft()
                form.close()
            } else {
                form.showNotice("draft", "The draft could not be saved. Your form is still here.", DesignSettings.getThemeColors().danger)
            }
            Unit
        }
        13 -> {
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
        else -> {
            val host = arg1 as Host
            val outcome = withContext(
                Dispatchers.IO,
                BackgroundJob(arg2 as DateShift, null, 28),
            ) as Result<Any?>
            runCatching {
                // A failed widget refresh is ignored and does not stop the message.
                LazyWidgetProvider.refreshAll(host.context.applicationContext)
            }
            (captured as UndoBar).dismiss()
            val message = if (outcome.isSuccess) {
                "Put back on their old dates."
            } else {
                // If no exception is present, a plain RuntimeException still gives a message.
                OdooErrors.messageFor(outcome.exceptionOrNull() ?: RuntimeException())
            }
            host.showMessage(message)
            Unit
        }
    }
}
