/*
 * Runs one of six background jobs, chosen by caseId, on the captured object. The jobs are a Google
 * Tasks connection test, a session update dispatch, loading an Odoo record form or a blank form,
 * building a merged capture payload from screenshots and shared files, sending pending outbox
 * entries, and building icons. invoke creates a fresh instance through create with the same
 * captured object and caseId, then runs invokeSuspend on it. The form, Tasks and payload jobs turn
 * their failures into result values rather than throwing. The payload job writes computed file
 * hashes back into the shared session under its lock.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui

import android.net.Uri
import androidx.emoji2.text.c_2
import app.capture.model.ApiException
import app.capture.model.Attachment
import app.capture.model.AttachmentLimits
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.domain2.FormDefinitionException
import app.domain.FormError
import app.domain2.FormSuccess
import app.form.BlankFormLoader
import app.media.AttachmentKind
import app.media.AttachmentValidator
import app.media.FileNames
import app.media.MediaItem
import app.media.MergedPayload
import app.media.ResolverHolder
import outbox.DraftUtils
import outbox.OutboxFlusher
import app.outbox.TokenCodec
import app.util.MimeUtil
import app.form.AppSettings
import app.state.ErrorInfo
import app.state.SessionUpdate
import app.tasks2.ErrorCode
import app.tasks2.GoogleTasksHelper
import app.tasks2.SetupBlocked
import app.tasks2.SetupNotConnected
import app.tasks2.SetupReady
import app.tasks2.SignInBroken
import app.tasks2.SignedIn
import app.tasks2.SignedOut
import app.tasks2.TasksException
import app.tasks2.TestFailed
import app.tasks2.TestNotConnected
import app.tasks2.TestPassed
import com.google.android.gms.common.GoogleApiAvailability
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Upper bound for bytes read from a file's URI in buildPayload. The error message divides it by
 * 1024 twice, so it reports the limit as 25 MB. Bytes a file already holds in memory are not
 * measured against it here.
 */
private const val MAX_READ_BYTES = 26_214_400L

/**
 * CaptureSuspendLambda's jobs that nothing starts (1 session update, 2 form load, 4 outbox send and
 * the else branch), moved here as they were; several of their names (c_2, FormError,
 * BlankFormLoader, app.state) exist nowhere yet. The Google Tasks test (0) is back in
 * CaptureSuspendLambda.
 */
class CaptureSuspendLambda2(
    @JvmField val captured: Any?,
    completion: Continuation<Any?>?,
    @JvmField val caseId: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Ignores value and builds a new instance with the same captured object and caseId, so a run
     * never reuses the state of an earlier one.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        CaptureSuspendLambda2(captured, completion as Continuation<Any?>, caseId)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows the failure if the coroutine was resumed with one, so no job starts on an error
        // result.
        result.getOrThrow()
        return when (caseId) {
            // Pushes the current shared session into the store, with the false flag passed through
            // as is.
            1 -> (captured as AppNavigator).store
                .dispatch(SessionUpdate(SessionManager.shared.current(), false))
            2 -> (captured as FormWidget).run {
                // Only positive ids name an existing record. Zero or a negative id takes the
                // blank-form branch below.
                if (recordId > 0) {
                    val model = type.odooModel
                    // A type without an Odoo model cannot load a form, so the job returns an error
                    // without calling the API.
                    if (model == null) {
                        FormError("This record type has no Odoo form.", "SIMPLE")
                    } else {
                        try {
                            val api = apiProvider()
                            FormSuccess(api, c_2.m(api, model, recordId, type.formView))
                        } catch (e: ApiException) {
                            // Only these two categories get their own text. Any other category
                            // keeps the exception message, or an empty string when it has none.
                            val message = when (e.category) {
                                "MISSING_RECORD" -> "This record no longer exists in Odoo (it may have been deleted)."
                                "ACCESS_DENIED" -> OdooErrors.friendlyMessage(e.message ?: "")
                                else -> e.message ?: ""
                            }
                            // The error keeps the exception's code alongside the chosen message.
                            FormError(message, e.code)
                        } catch (e: FormDefinitionException) {
                            FormError(e.message.toString(), "ARCH")
                        } catch (e: RuntimeException) {
                            // Any other runtime failure is reported with the exception's simple
                            // class name. For example, an IllegalStateException without a message
                            // becomes "IllegalStateException: unexpected error", coded INTERNAL.
                            FormError("${e.javaClass.simpleName}: ${e.message ?: "unexpected error"}", "INTERNAL")
                        }
                    }
                } else {
                    // Passes the current draft values to the blank-form loader together with the
                    // api provider and type.
                    BlankFormLoader.load(apiProvider, type, draft.values)
                }
            }
            4 -> {
                val flusher = captured as OutboxFlusher
                // Loads pending entries, with the false argument passed as is, and sends only when
                // there is something to send.
                val pending = flusher.history.load(false)
                if (!pending.isEmpty) {
                    // runCatching swallows any send failure, so the job ends with Unit whether or
                    // not sending works.
                    runCatching { flusher.sender.send(pending) }
                }
                Unit
            }
            else -> (captured as IconFactory).build()
        }
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as CaptureSuspendLambda2).invokeSuspend(Result.success<Any?>(Unit))
}
