package app.calls

import android.content.Context
import app.capture.model.SessionManager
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

    /** The number looked up in the signed-in Odoo; null when the lookup could not run. */
    fun lookup(number: String): LookupResult? =
        runCatching { CallLookup(OdooModelSource(SessionManager.client(), false)).lookup(number) }.getOrNull()

    /** The call settings the history is filtered by (which SIMs are followed). */
    fun settings(): CallSettings = CallSettingsStore(File(context.filesDir, "calls")).getSettings()
}
