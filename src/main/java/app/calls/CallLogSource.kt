package app.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.emoji2.text.EmojiCompat
import app.tasks2.ConnectedAccount
import app.tasks2.ConsentPending
import app.tasks2.ErrorCode
import app.tasks2.GoogleTasksHelper
import app.tasks2.SignInFailure
import app.tasks2.TasksException
import app.util.RecordNameLoader
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Reads the device call log and, as the emoji font loader, schedules one background task in load().
 */
class CallLogSource : EmojiCompat.MetadataRepoLoader {

    val context: Context

    constructor(context: Context, marker: Byte) {
        this.context = context
    }

    constructor(context: Context, mode: Int) {
        // Mode 2 holds on to the application context instead of the given one.
        this.context = when (mode) {
            2 -> context.applicationContext
            else -> context
        }
    }

    /** The call log [provider] names (the Today list's missed calls). */
    constructor(provider: CallLogProvider) : this(provider.context, provider.mode)

    /** Returns call log rows dated at or after [sinceMs], newest first, at most [limit]. Empty if permission is missing. */
    fun getRecentCalls(sinceMs: Long, limit: Int): List<CallLogRow> = readRows(">=", sinceMs, limit)

    /** Returns call log rows dated before [beforeMs], newest first, at most [limit]. Empty if permission is missing. */
    fun getCallsBefore(beforeMs: Long, limit: Int): List<CallLogRow> = readRows("<", beforeMs, limit)

    private fun readRows(dateOp: String, dateMs: Long, limit: Int): List<CallLogRow> {
        // Checking the grant first returns an empty list without querying the provider.
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()

        return try {
            val rows = mutableListOf<CallLogRow>()
            // Newest-first order plus the size check stops reading at limit, so the newest rows
            // are kept. A limit of 0 or less, or a null cursor, gives an empty list.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.NUMBER_PRESENTATION,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.PHONE_ACCOUNT_ID,
                ),
                "${CallLog.Calls.DATE} $dateOp ?",
                arrayOf(dateMs.toString()),
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                while (cursor.moveToNext() && rows.size < limit) {
                    // Null columns become safe defaults: an empty number, name or account, and
                    // PRESENTATION_ALLOWED when presentation is missing.
                    rows.add(
                        CallLogRow(
                            id = cursor.getLong(0),
                            number = cursor.getString(1).orEmpty(),
                            type = cursor.getInt(2),
                            dateMs = cursor.getLong(3),
                            durationSec = cursor.getInt(4),
                            presentation = if (cursor.isNull(5)) CallLog.Calls.PRESENTATION_ALLOWED
                            else cursor.getInt(5),
                            cachedName = if (cursor.isNull(6)) "" else cursor.getString(6).orEmpty(),
                            phoneAccountId = if (cursor.isNull(7)) "" else cursor.getString(7).orEmpty(),
                        )
                    )
                }
            }
            rows
        } catch (e: RuntimeException) {
            // SecurityException / missing provider: degrade to an empty list.
            emptyList()
        }
    }

    override fun load(callback: EmojiCompat.MetadataRepoLoaderCallback) {
        val threadFactory = ThreadFactory { Thread(it, "EmojiCompatInitializer").apply { priority = Thread.MIN_PRIORITY } }

        // With no core threads, at most one thread and an unbounded queue, tasks run one at a time
        // on a single thread. That thread ends after 15 s idle.
        val scheduledThreadPoolExecutor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)
        scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true)
        scheduledThreadPoolExecutor.execute(TaskRunnable(this, callback, scheduledThreadPoolExecutor, 4))
    }

    fun queryModel(kind: Int, model: String) {
        RecordNameLoader.loadName(model, kind, 0, ActivityDraft(4, this))
    }

    /** Value held by the connected Google account state; throws when Google Tasks isn't connected. */
    @Throws(TasksException::class)
    fun getAccessToken(): String = when (val state = GoogleTasksHelper.signIn(context)) {
        is ConnectedAccount -> state.value
        is ConsentPending ->
            throw TasksException(
                ErrorCode.AUTH_REQUIRED,
                "Connect Google Tasks first (tap \"Connect Google\")."
            )
        is SignInFailure -> throw TasksException(ErrorCode.AUTH_REQUIRED, state.message)
        else -> throw NoWhenBranchMatchedException()
    }
}
