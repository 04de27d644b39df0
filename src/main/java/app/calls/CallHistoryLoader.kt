/*
 * Loads one page of older entries from the device call log off the main thread, appends the kept
 * rows to the shared list and redraws the call list. The Ref boxes are shared with CallsScreen:
 * nextOlderThan is the paging cursor, reachedEnd stops further paging, loading is cleared when the
 * page is done, and searchType and searchQuery hold the active filter. Each run renders after
 * updating these boxes, then may start the next page itself through CallsScreen.loadOlderCalls.
 */
package app.calls

import android.content.Context
import android.provider.CallLog
import android.widget.LinearLayout
import app.ui.Navigator
import app.ui.WidgetKit
import app.ui3.ChipButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CallHistoryLoader(
    private val reachedEnd: Ref.BooleanRef,
    private val nextOlderThan: Ref.LongRef,
    private val loading: Ref.BooleanRef,
    private val btn: ChipButton,
    private val searchType: Ref.IntRef,
    private val searchQuery: Ref.ObjectRef<String>,
    private val callHost: CallLogReader,
    private val context: Context,
    private val allCalls: ArrayList<RuleMatch>,
    private val container: LinearLayout,
    private val adapter: CallsScreen,
    private val settings: Navigator,
    private val scope: WidgetKit,
    private val searchText: Ref.ObjectRef<Any?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // callHost.loadCalls runs on the IO dispatcher with the current cursor, and the rest of
        // the method continues on the caller's context.
        val page = withContext(Dispatchers.IO) { callHost.loadCalls(nextOlderThan.element) }
        // An empty page marks the end without moving the cursor.
        if (page.isEmpty()) {
            reachedEnd.element = true
        } else {
            // The cursor moves to the oldest start time in this page. A page shorter than 25 rows
            // is taken as the last one, so 12 rows set reachedEnd without another fetch.
            nextOlderThan.element = page.minOf { it.dateMs }
            if (page.size < 25) {
                reachedEnd.element = true
            }
            allCalls.addAll(
                page.filter { call ->
                    val settings = callHost.settings()
                    val accountId = call.phoneAccountId
                    val mode = settings.simMode
                    val simFilter = settings.simAccounts.toSet()
                    // SIM filtering applies only in "selected" mode with at least one account
                    // chosen; then rows with a blank account id are dropped too. Any other mode,
                    // or an empty account list, keeps every row, and the settings are read again
                    // for each row.
                    if (mode == "selected" && simFilter.isNotEmpty()) {
                        accountId.isNotBlank() && accountId in simFilter
                    } else true
                }.map { row ->
                    val number = row.number.trim().takeIf { row.hasNumber() }
                    // Rows without a number get a null number, which also goes into the key.
                    // endedAt adds the duration in milliseconds, so 90 s adds 90000, and missed
                    // covers the missed, rejected and blocked log types.
                    val key = SimSupport.hashCallKey(row.dateMs, number)
                    RuleMatch(
                        row,
                        CallRecord(
                            key = key,
                            number = number,
                            direction = row.direction,
                            startedAt = row.dateMs,
                            endedAt = row.dateMs + row.durationSec * 1000L,
                            durationSec = row.durationSec,
                            missed = row.type == CallLog.Calls.MISSED_TYPE ||
                                row.type == CallLog.Calls.REJECTED_TYPE ||
                                row.type == CallLog.Calls.BLOCKED_TYPE,
                            logRowId = row.id,
                            fromLog = true,
                            name = row.cachedName,
                            accountId = row.phoneAccountId
                        )
                    )
                }
            )
        }
        // Cleared before rendering, so the redrawn list and button see no load in progress.
        loading.element = false
        btn.setLabel("Load older calls")
        CallsScreen.renderCalls(
            container,
            loading,
            context,
            allCalls,
            btn,
            reachedEnd,
            searchType,
            searchQuery,
            adapter,
            settings,
            scope,
            searchText
        )
        // Keep paging while a filter is active and only a few loaded calls match it.
        if (!reachedEnd.element &&
            (searchType.element != 0 || searchQuery.element.isNotEmpty()) &&
            CallsScreen.filterCalls(allCalls, searchType, searchQuery)
                .size < 8
        ) {
            // For example, a filter that matches only 3 loaded calls triggers another page; this
            // repeats until 8 matches are loaded or reachedEnd is set.
            CallsScreen.loadMore(
                loading,
                reachedEnd,
                btn,
                settings,
                nextOlderThan,
                searchType,
                searchQuery,
                callHost,
                context,
                allCalls,
                container,
                adapter,
                scope,
                searchText
            )
        }
    }
}
