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
import app.domain2.FormRuleError as FormError
import app.domain2.FormParseSuccess as FormSuccess
import app.activity.ModelCatalog as BlankFormLoader
import app.media.OwnerKind as AttachmentKind
import app.media.AttachmentValidator
import app.media.FileNames
import app.media.GrantInfo as MediaItem
import app.media.MergedPayload
import app.media.ResolverHolder
import outbox.DraftUtils
import outbox.OutboxFlusher
import outbox.HistoryStore as TokenCodec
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
import app.tasks2.reason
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

/** Background jobs started from several screens; [caseId] selects which one runs on [captured]. */
internal class CaptureSuspendLambda(
    @JvmField val captured: Any?,
    completion: Continuation<Any?>?,
    @JvmField val caseId: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Ignores value and builds a new instance with the same captured object and caseId, so a run
     * never reuses the state of an earlier one.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        CaptureSuspendLambda(captured, completion as Continuation<Any?>, caseId)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows the failure if the coroutine was resumed with one, so no job starts on an error
        // result.
        result.getOrThrow()
        return when (caseId) {
            0 -> loadGoogleTasks(captured as GoogleTasksSetupScreen)
            // Pushes the current shared session into the store, with the false flag passed through
            // as is.
            1 -> (captured as AppNavigator).store
                .dispatch(SessionUpdate(SessionManager.shared.current(), false))
            2 -> (captured as FormWidget).run {
                // Only positive ids name an existing record. Zero or a negative id takes the
                // blank-form branch below.
                if (recordId > 0) {
                    val model = type.model
                    // A type without an Odoo model cannot load a form, so the job returns an error
                    // without calling the API.
                    if (model == null) {
                        FormError("This record type has no Odoo form.", "SIMPLE")
                    } else {
                        try {
                            val api = apiProvider()
                            FormSuccess(api, c_2.m(api, model, recordId, type.category))
                        } catch (e: ApiException) {
                            // Only these two categories get their own text. Any other category
                            // keeps the exception message, or an empty string when it has none.
                            val message = when (e.normalizedCode()) {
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
                    BlankFormLoader.loadRecord(apiProvider, type, draft.values)
                }
            }
            3 -> buildPayload(captured as AttachController)
            4 -> {
                val flusher = captured as OutboxFlusher
                // Loads pending entries, with the false argument passed as is, and sends only when
                // there is something to send.
                val pending = flusher.outbox.load(false)
                if (!pending.isEmpty) {
                    // runCatching swallows any send failure, so the job ends with Unit whether or
                    // not sending works.
                    runCatching { flusher.runner.send(pending) }
                }
                Unit
            }
            else -> (captured as ActionDispatcher5).invoke()
        }
    }

    /**
     * Returns TestFailed, TestNotConnected or TestPassed. The checks run in order: test endpoint
     * setup, Play services availability, sign-in state, then a real task-list request. The first
     * check that fails decides the result.
     */
    private fun loadGoogleTasks(screen: GoogleTasksSetupScreen): Any {
        val prefs = screen.context.applicationContext.applicationContext
            .getSharedPreferences("wpg_google", 0)
        val base = prefs.getString("test_base", "") ?: ""
        val token = prefs.getString("test_token", "") ?: ""
        GoogleTasksHelper.testEndpoint(base, TokenCodec.shared.decode(token))

        // 1 (service missing) when the Play services check throws, 0 when the context is unavailable
        val playServicesStatus = runCatching {
            val context = screen.context
            runCatching {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.applicationContext)
            }.getOrDefault(1)
        }.getOrDefault(0)
        // A non-null error ends the test here, before sign-in is examined.
        val playServicesError = GoogleTasksHelper.playServicesError(playServicesStatus)
        if (playServicesError != null) {
            return TestFailed(playServicesError)
        }

        // Sign-in state is first mapped to a setup state. A broken sign-in without its own
        // ErrorInfo gets one built from its message, with empty remaining fields.
        val setup = when (val state = GoogleTasksHelper.signIn(screen.context)) {
            is SignedIn -> SetupReady
            is SignedOut -> SetupNotConnected
            is SignInBroken -> SetupBlocked(state.error ?: ErrorInfo(state.message, "", ""))
        }
        return when (setup) {
            is SetupNotConnected -> TestNotConnected
            is SetupBlocked -> TestFailed(setup.error)
            is SetupReady -> try {
                // Fetching the task lists is the actual connection test. A blank title is shown as
                // "My Tasks", so titles ["", "Work"] give ["My Tasks", "Work"].
                val names = GoogleTasksHelper.createClient(screen.context).listTaskLists().map { list ->
                    if (list.title.isBlank()) "My Tasks" else list.title
                }
                TestPassed(names)
            } catch (e: TasksException) {
                val code = e.errorCode
                val reason = e.reason
                // The reason is matched by its ordinal position, so reordering that enum changes
                // which message is shown. Ordinals without a branch fall to the generic error,
                // whose last field holds the reason and the HTTP code.
                val error = when (reason.ordinal) {
                    0 -> ErrorInfo(
                        ErrorCode.SIGN_IN_REQUIRED,
                        "Google no longer accepts the sign-in.",
                        "The permission expired or was removed (in test mode Google ends it after about 7 days).",
                        "Tap Connect Google again.",
                        "HTTP $code",
                    )
                    1 -> ErrorInfo(
                        ErrorCode.REFUSED,
                        "Google refused access to Tasks.",
                        e.message ?: "Google answered 'forbidden'.",
                        "Open \"Set up Google Tasks\" and check steps 3 to 5 (Tasks API on, Tasks permission, your address as test user).",
                        "HTTP $code",
                    )
                    2 -> ErrorInfo(
                        ErrorCode.API_OFF,
                        "The Google Tasks API is switched off for this app.",
                        "The sign-in worked, but the Cloud project behind the app has not turned the Tasks API on.",
                        "Open \"Set up Google Tasks\" step 3 and press Enable on the Google Tasks API, wait a minute, then Test connection.",
                        "HTTP $code",
                    )
                    5 -> ErrorInfo(
                        ErrorCode.GOOGLE_ERROR,
                        "Google is limiting requests.",
                        "Too many requests in a short time.",
                        "Try again in a minute.",
                        "HTTP $code",
                    )
                    7 -> GoogleTasksHelper.errorForStatusCode(7)
                    8 -> GoogleTasksHelper.errorForStatusCode(15)
                    else -> ErrorInfo(
                        ErrorCode.OTHER,
                        "Google Tasks failed.",
                        e.message ?: "Unexpected answer from Google.",
                        "Try again.",
                        "$reason HTTP $code",
                    )
                }
                TestFailed(error)
            } catch (e: Exception) {
                // Any exception other than a TasksException is described by the helper, with no
                // extra context passed.
                TestFailed(GoogleTasksHelper.errorForException(e, null))
            }
        }
    }

    /**
     * Turns the session's screenshots and shared files into one MergedPayload. The first screen
     * becomes the main screenshot. Other screens and readable, valid, non-duplicate files become
     * attachments. Every screen or file gets one MediaItem row, screens first, in session order.
     * Rejected and duplicate files still get a row that carries the reason.
     */
    private fun buildPayload(controller: AttachController): MergedPayload {
        val session = controller.session
        val loader = ResolverHolder.loader
        val limits = AppSettings.settings.limits
        // Built once from the current settings and used for every file; screens never pass through
        // it.
        val validator = AttachmentValidator(
            AttachmentLimits(limits.maxMb, limits.allowedMime),
            ResolverHolder.checksEnabled(),
            limits.extraBlockedExt.toSet(),
        )
        val zone = ZoneId.systemDefault()

        val screens = session.screens()
        val rows = ArrayList<MediaItem>()
        val attachments = ArrayList<Attachment>()
        // Maps a content hash to the label that first claimed it, so later screens or files with
        // the same bytes can be reported as duplicates.
        val labelsBySha = HashMap<String, String>()
        // Keys of attachments already added, checked to rename clashing file names.
        val usedKeys = HashSet<String>()
        // Stays 0, and firstShot stays null, when the session has no screens.
        var capturedAt = 0L
        var firstShot: ByteArray? = null

        screens.forEachIndexed { index, shot ->
            val number = index + 1
            val label = "Screen $number"
            // putIfAbsent keeps the first label when two screens share a hash, so a matching file
            // is reported against the earliest screen.
            labelsBySha.putIfAbsent(shot.sha, label)
            if (index == 0) {
                // The first screen travels as the main screenshot, not as an attachment
                capturedAt = shot.timestamp
                firstShot = shot.bytes
                rows.add(MediaItem(AttachmentKind.SCREEN, shot.id, label, "screenshot.jpg", "shot", null))
            } else {
                // For example, the second of three screens is named screen-2-of-3-<stamp>.jpg,
                // with the stamp taken in the device's time zone.
                val stamp = FileNames.stampFormat.format(Instant.ofEpochMilli(shot.timestamp).atZone(zone))
                val name = "screen-$number-of-${screens.size}-$stamp.jpg"
                val attachment = Attachment(
                    name,
                    "image/jpeg",
                    shot.bytes,
                    "Screen $number of ${screens.size} captured by Odoo Quick Capture",
                )
                // Screen keys are registered before any file, so on a clash the file is renamed
                // and the screen keeps its name.
                usedKeys.add(attachment.key())
                attachments.add(attachment)
                rows.add(MediaItem(AttachmentKind.SCREEN, shot.id, label, name, attachment.key(), null))
            }
        }

        for (file in session.currentFiles()) {
            val label = DraftUtils.truncate(40, file.name)
            // Bytes already held in memory are used as they are. Only files without them are read
            // from their URI.
            var data = file.bytes
            val readError: String?
            if (data != null) {
                readError = null
            } else {
                val uri = file.path
                val read = if (uri == null) {
                    ReadResult(bytes = null, error = "${file.name} has no content to read.")
                } else {
                    try {
                        // openInputStream may return null instead of throwing; that case gets its
                        // own message.
                        val stream = loader.resolver.openInputStream(Uri.parse(uri))
                        if (stream == null) {
                            ReadResult(
                                bytes = null,
                                error = "${file.name} could not be opened. It may have been deleted or moved.",
                            )
                        } else {
                            stream.use { input ->
                                val output = ByteArrayOutputStream()
                                // Reads in 64 KiB chunks and checks the running total before
                                // writing each chunk, so no more than MAX_READ_BYTES is ever
                                // buffered.
                                val chunk = ByteArray(65536)
                                var total = 0L
                                var count = input.read(chunk)
                                while (count > 0) {
                                    total += count
                                    if (total > MAX_READ_BYTES) {
                                        // Leaves the use block early, and use still closes the
                                        // stream.
                                        return@use ReadResult(
                                            bytes = null,
                                            error = "${file.name}: larger than ${MAX_READ_BYTES / 1024 / 1024} MB.",
                                        )
                                    }
                                    output.write(chunk, 0, count)
                                    count = input.read(chunk)
                                }
                                ReadResult(bytes = output.toByteArray(), error = null)
                            }
                        }
                    } catch (e: SecurityException) {
                        ReadResult(
                            bytes = null,
                            error = "${file.name}: access to this file was lost. Choose the folder again.",
                        )
                    } catch (e: FileNotFoundException) {
                        ReadResult(bytes = null, error = "${file.name} was deleted or moved.")
                    } catch (e: Exception) {
                        // Names made only of digits are content ids, not names worth showing
                        val trimmed = file.name.trim()
                        // For example, a name of "12345" is shown as "A shared file", while
                        // "photo.jpg" is kept.
                        val shown = trimmed.takeUnless { it.all { ch -> ch.isDigit() } } ?: "A shared file"
                        ReadResult(
                            bytes = null,
                            error = "$shown could not be opened. Share it again from the other app.",
                        )
                    }
                }
                data = read.bytes
                readError = read.error
            }

            // An unreadable file gets a row with its read error, or a generic message if none was
            // set, and no attachment.
            if (data == null) {
                rows.add(
                    MediaItem(
                        AttachmentKind.FILE,
                        file.id,
                        label,
                        file.name,
                        null,
                        readError ?: "$label could not be read. It may have been deleted or moved.",
                    )
                )
                continue
            }
            if (data.isEmpty()) {
                rows.add(MediaItem(AttachmentKind.FILE, file.id, label, file.name, null, "$label is empty."))
                continue
            }

            // A hash found on the file is reused. Otherwise it is computed here as lowercase hex
            // SHA-256.
            var sha = file.sha
            if (sha == null) {
                val digest = MessageDigest.getInstance("SHA-256").digest(data)
                    .joinToString("") { "%02x".format(it) }
                sha = digest
                // The hash is written back into the shared session list under its lock. This
                // happens only if the file is still present and still unhashed, so a removal or a
                // hash written meanwhile is not overwritten.
                synchronized(session.lock) {
                    val files = session.files
                    val position = files.indexOfFirst { it.id == file.id }
                    if (position >= 0 && files[position].sha == null) {
                        files[position] = files[position].withSha(digest)
                    }
                }
            }

            // The MIME type is detected from the name, the declared type and the bytes. The name
            // is then normalized for that type before validation.
            val mime = MimeUtil.detect(file.name, file.mime, data)
            val fileName = FileNames.normalizedName(file.name, mime)
            // A non-null result is the reason for rejecting the file. The file gets a row with it
            // and is not sent.
            val problem = validator.check(data.size, fileName, mime)
            if (problem != null) {
                rows.add(MediaItem(AttachmentKind.FILE, file.id, label, fileName, null, problem))
            } else {
                // A file whose bytes match an earlier screen or file is not attached again; its
                // row names the earlier label.
                val earlier = labelsBySha[sha]
                if (earlier != null) {
                    rows.add(
                        MediaItem(
                            AttachmentKind.FILE,
                            file.id,
                            label,
                            fileName,
                            null,
                            "$label is the same as $earlier, sent once.",
                            earlier,
                        )
                    )
                } else {
                    labelsBySha[sha] = label
                    // The description depends on the source's ordinal position.
                    val description = when (file.source.ordinal) {
                        0 -> "File shared to Odoo Quick Capture"
                        1 -> "Received on WhatsApp, attached by Odoo Quick Capture"
                        2 -> "Received on WhatsApp Business, attached by Odoo Quick Capture"
                        else -> "File attached by Odoo Quick Capture"
                    }
                    var attachment = Attachment(fileName, mime, data, description)
                    // Give clashing names a " (n)" suffix before the extension
                    var suffix = 2
                    // For example, a second report.pdf becomes "report (2).pdf" and a third
                    // "report (3).pdf". Each attempt starts from the normalized name, so suffixes
                    // never stack. A name with no extension, or one longer than 8 characters, gets
                    // the suffix at the end, as "notes (2)".
                    while (usedKeys.contains(attachment.key())) {
                        val extension = fileName.substringAfterLast('.', "")
                        val renamed = if (extension.length != 0 && extension.length <= 8) {
                            fileName.removeSuffix(".$extension") + " ($suffix).$extension"
                        } else {
                            "$fileName ($suffix)"
                        }
                        attachment = Attachment(renamed, mime, data, attachment.description)
                        suffix++
                    }
                    usedKeys.add(attachment.key())
                    attachments.add(attachment)
                    // The row records the final name, which may have been renamed.
                    rows.add(
                        MediaItem(AttachmentKind.FILE, file.id, label, attachment.name, attachment.key(), null)
                    )
                }
            }
        }

        // capturedAt comes from the first screen only; files never change it.
        val summary = session.summary()
        return MergedPayload(firstShot, attachments, rows, summary.title(), summary.body(), capturedAt)
    }

    /**
     * Builds a fresh instance through create and runs it with a Unit result, so each invocation
     * works on its own instance.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as CaptureSuspendLambda).invokeSuspend(Result.success<Any?>(Unit))
}

/** One file read for the payload: its bytes, or why they could not be read. */
private class ReadResult(val bytes: ByteArray?, val error: String?)
