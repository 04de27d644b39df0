package app.calls

import android.content.Context
import app.settings.CallSettingsStore
import java.io.File

/** Reads the phone's call log a page at a time for the call history screen. */
class CallLogReader(val context: Context) {

    /**
     * Up to 25 rows dated before [olderThanMs], newest first; Long.MAX_VALUE reads from the
     * newest call. Empty without the call-log permission.
     */
    fun loadCalls(olderThanMs: Long): List<CallLogRow> =
        CallLogSource(context, 0).getCallsBefore(olderThanMs, 25)

    /** The call settings the history is filtered by (which SIMs are followed). */
    fun settings(): CallSettings = CallSettingsStore(File(context.filesDir, "calls")).getSettings()
}
