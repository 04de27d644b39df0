package app.home

import android.widget.LinearLayout
import app.capture.model.ApiException
import app.company.CompanyContext
import app.menu.ErrorMessages
import app.shortcut.FieldEditor
import app.filter.CardData
import app.filter.CardId
import app.filter.CardState
import app.filter.LoadRequest
import app.filter.InsightsManager
import app.ui.refreshCards
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The cache key joins the account label, the company id (0 when there is none), the mineOnly flag
 * and the card kinds in order. Changing any of these misses both the memory cache and the
 * timestamps in entries.
 */
suspend fun InsightsScreen.loadInsights(force: Boolean) {
    val cards = InsightsManager.cards
    val key = ErrorMessages.accountLabel() + "|" + CompanyContext.getCompanyId() +
            "|" + InsightsManager.store.spec.mineOnly + "|" +
            cards.joinToString(",") { it.kind }

    // Fast first paint: cached numbers render immediately; memory cache preferred.
    val mem = InsightsManager.refresher?.takeIf { it.first == key }?.second
    if (mem != null) {
        showContent(staleMessage(mem), mem, data = false)
    }

    // If preparation fails or yields nothing, loading must be cleared and the spinner stopped
    // before returning. Otherwise refresh() would refuse every later load.
    val pre = withContext(Dispatchers.IO) { prepareInsights(mem, cards) }.getOrNull()
    if (pre == null) {
        loading = false
        pullRefresh?.driver?.finishRefreshDelayed()
        showContent("Connect to Odoo first.", emptyList(), data = false)
        return
    }
    val (conn, company, prev) = pre
    // Stored numbers are painted only when the memory cache missed, so they are not drawn twice.
    // They also seed the memory cache for the next visit.
    if (mem == null && prev.isNotEmpty()) {
        showContent(staleMessage(prev), prev, data = false)
        InsightsManager.refresher = Pair(key, prev)
    }
    // Cooldown: don't hammer Odoo again if these numbers are very fresh.
    if (!force && prev.isNotEmpty() &&
        System.currentTimeMillis() - (InsightsManager.entries[key] ?: 0L) < 120_000L
    ) {
        // A key with no timestamp counts as 0, so it is always due. A forced refresh, or no
        // previous numbers, skips the two-minute (120_000 ms) wait.
        loading = false
        pullRefresh?.driver?.finishRefreshDelayed()
        return
    }
    // Then the numbers are refreshed against Odoo.
    val live = withContext(Dispatchers.IO) { refreshCards(conn, cards, key, prev) }
    // Cleared before rendering the result, so a tap during rendering can start the next load.
    loading = false
    pullRefresh?.driver?.finishRefreshDelayed()
    live.onSuccess { fresh ->
        InsightsManager.refresher = Pair(key, fresh)
        showContent(
            if (fresh.any { it.stale || it.state == CardState.ERROR })
                "Some numbers are old${InsightsScreen.cacheAgeSuffix(fresh)}: Odoo could not be reached."
            else null,
            fresh, data = false,
        )
    }
    // On failure, last numbers win over an error. With none, an ApiException message is shown,
    // else the generic prompt.
    val error = live.exceptionOrNull()
    if (error != null) {
        if (prev.isNotEmpty()) {
            showContent(
                "Odoo is not reachable: showing the last numbers${InsightsScreen.cacheAgeSuffix(prev)}.",
                prev, data = false,
            )
        } else {
            showContent((error as? ApiException)?.message ?: "Connect to Odoo first.", emptyList(), data = false)
        }
    }
}

/**
 * Off the main thread: the load request for the connected account, the selected company (0 when
 * none) and the last numbers ([mem], else this scope's cached cards, else none), marked old as
 * CardCache.readCards marks its copies. Fails when no Odoo is connected.
 */
fun InsightsScreen.prepareInsights(mem: List<CardData>?, cards: List<CardId>): Result<Triple<LoadRequest, Int, List<CardData>>> = runCatching {
    val conn = InsightsManager.createQuery()
    check(conn.base.isNotEmpty()) { "Not connected" }
    val prev = mem?.map { it.copy(stale = true) } ?: InsightsManager.cache?.readCards(conn.scope)?.filter { it.cardId in cards } ?: emptyList()
    Triple(conn, CompanyContext.getCompanyId(), prev)
}

suspend fun FieldEditor.loadSearchResults(text: String, shortcutId: String, list: LinearLayout, onAngle: Boolean, container: LinearLayout) {
        // Short pause so fast typing does not start a search per key.
        delay(300)
        val found = runCatching { withContext(Dispatchers.IO) { FieldEditor.searchRecords(text, shortcutId) } }
        found.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        options = found.getOrDefault(emptyList())
        FieldEditor.renderSearchResults(list, container, text, this, onAngle)
    }
