package app.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import app.dispatch.AppServices
import app.dispatch.OdooHelper2
import app.settings.SettingsStore
import app.support.CallBridge
import app.ui.ConnectionStore
import outbox.HistoryStore
import java.io.File

/**
 * What call detection shares in one process, made by CallOverlayManager.getServices and dropped by
 * release: the call settings, the Odoo number lookup with its cache, the lookup side of the call
 * tracker, and the log of ended calls.
 */
class CallHost(val context: Context) {
    val settings: SettingsStore = SettingsStore(context.filesDir)

    /** The number lookup: first the cache (call_lookups.json), second the client's lookup source. */
    val odooHelper = OdooHelper2(
        AppServices(ConnectionStore(File(context.filesDir, "call_lookups.json"), HistoryStore.PLAIN_MODE), null, Any(), null),
        PropertyMapper(12),
    )

    /** The number index, stored in the lookup cache. */
    val indexer = CallIndexer(odooHelper.first as AppServices)

    /** The lookup side: Odoo for a number, the phone's call log for recent calls. */
    val binding: CallBridge = object : CallBridge {
        override val context: Context get() = this@CallHost.context
        override val callback: (Context?, InCallModel?) -> Unit = { _, _ -> }
        override fun lookup(number: String): LookupResult = OdooHelper2.lookupNumber(odooHelper, number)
        override fun recentCalls(sinceMs: Long, limit: Int): List<CallLogRow> =
            CallLogSource(this@CallHost.context, 0.toByte()).getRecentCalls(sinceMs, limit)
    }

    /**
     * The ended calls (ActionRunnable2 kind 2's watcher): each is matched to its row in the phone's
     * call log and opens the post-call sheet when the settings ask for it.
     */
    val callLog = EndedCalls()

    inner class EndedCalls : CallLog {
        val lock = Any()
        var entries = ArrayList<CallRecord>()

        /** Log rows already given to a call, so one row never serves two calls; the last 40. */
        val recentIds = LinkedHashSet<Long>()

        /** The call log reader and the wait between its tries (ActionRunnable2 2 reads them so). */
        val matcher: Pair<CallBridge, (Long) -> Unit> = Pair(binding, { ms: Long -> Thread.sleep(ms) })

        /** The context the post-call sheet opens in. */
        val popupContext: Pair<Context, Any?> = Pair(context, null)

        /** Whether the phone's call log may be read, to match an ended call to its row. */
        fun callLogAllowed(): Boolean =
            context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

        fun settings(): CallSettings = this@CallHost.settings.getSettings()

        /** Whether another call is going on, during which no post-call sheet opens. */
        fun isBusy(): Boolean = CallOverlayManager.callSession?.currentCall != null

        fun lookup(number: String): LookupResult = binding.lookup(number)

        override fun record(e: EndedCall, result: LookupResult?) {
            val call = e.call
            val row = runCatching { findLogRow(e) }.getOrNull()
            if (row != null) synchronized(lock) {
                recentIds.add(row.id)
                while (recentIds.size > 40) recentIds.remove(recentIds.first())
            }
            val answered = call.answeredAt
            val number = call.number ?: row?.number?.takeIf { row.hasNumber() }
            val record = CallRecord(
                key = SimSupport.hashCallKey(call.startedAt, number),
                number = number,
                direction = call.direction,
                startedAt = call.startedAt,
                endedAt = e.endedAt,
                durationSec = row?.durationSec ?: if (answered == null) 0 else ((e.endedAt - answered) / 1000L).toInt(),
                missed = answered == null && call.direction == CallDirection.INCOMING,
                logRowId = row?.id,
                fromLog = row != null,
                name = row?.cachedName.orEmpty(),
                accountId = row?.phoneAccountId.orEmpty(),
            )
            synchronized(lock) { entries.add(0, record) }
            val settings = settings.getSettings()
            if (!settings.enabled || !settings.afterCallSheet || number == null) return
            // In "selected" SIM mode only calls on a chosen SIM count; an unknown SIM does not.
            val accounts = settings.simAccounts.toSet()
            if (settings.simMode == "selected" && accounts.isNotEmpty() && record.accountId !in accounts) return
            // The lookup made during the call is reused when it was for this number.
            val lookup = result?.takeIf { SimSupport.samePhoneNumber(it.number, number) } ?: binding.lookup(number)
            val failed = lookup.status == LookupStatus.ERROR || lookup.status == LookupStatus.NOT_CONNECTED || lookup.problems.isNotEmpty()
            if (lookup.isFound || failed || (!settings.onlyKnownNumbers && lookup.status != LookupStatus.UNKNOWN_NUMBER) ||
                (settings.askNewCustomer && lookup.status == LookupStatus.NOT_FOUND)
            ) {
                Handler(Looper.getMainLooper()).post(TaskRunnable(context, record, lookup, 1))
            }
        }

        /**
         * The call's row in the phone's call log: from 15 s before it started to 10 s after it
         * ended, same number and direction where known, closest in time. The log can lag behind
         * the call, so it is read up to eight times, 500 ms apart.
         */
        private fun findLogRow(e: EndedCall): CallLogRow? {
            val call = e.call
            val seen = synchronized(lock) { recentIds.toSet() }
            val from = call.startedAt - 15_000L
            val to = e.endedAt + 10_000L
            for (attempt in 0 until 8) {
                val match = binding.recentCalls(from, 25).filter { row ->
                    row.id !in seen && row.dateMs in from..to &&
                        (call.number == null || !row.hasNumber() || SimSupport.samePhoneNumber(row.number, call.number)) &&
                        (row.direction == CallDirection.UNKNOWN || row.direction == call.direction)
                }.minByOrNull { kotlin.math.abs(it.dateMs - call.startedAt) }
                if (match != null) return match
                if (attempt < 7) Thread.sleep(500L)
            }
            return null
        }
    }
}
