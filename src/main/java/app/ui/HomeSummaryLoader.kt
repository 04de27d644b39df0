package app.ui

import app.capture.model.OdooClient
import app.filter.CardData
import app.filter.CardId
import app.filter.InsightsManager
import app.home.HomeAction
import app.home.HomeState
import app.velmelor.ActivityRepository
import app.velmelor.PrefsHolder
import app.velmelor.SummaryResult
import outbox.AppContainer

/**
 * Loads the day summary and the home cards; the cards are written to the cache.
 */
internal suspend fun loadDailySummary(page: ScreenPage, flag: Boolean): Any? {
    // A failed summary load gives null, and the cards below are still loaded on their own.
    val summaryOutcome: SummaryResult? = runCatching {
        (AppContainer.myDayStoreLazy.value as ActivityRepository).loadActivities({ HomeAction(page, 7)() as OdooClient }, ServiceFactory.connKey(), AppContainer.prefsHolderLazy.value as PrefsHolder, flag)
    }.getOrNull()
    val cards = runCatching {
        val query = InsightsManager.createQuery()
        // Hidden cards are left out, except CALLS_TODAY.
        val active = InsightsManager.getCards()
            .filter { hidden ->
                !hidden.hidden || hidden == CardId.CALLS_TODAY
            }
        // Snapshots are built only for the visible cards plus CALLS_TODAY.
        @Suppress("UNCHECKED_CAST")
        val snapshots = query.settings.summariesFor(active) as List<CardData>
        // If writing the cache throws, the error is ignored and the built snapshots are still
        // returned.
        runCatching { InsightsManager.cache?.writeCards(query.scope, snapshots) }
        snapshots
    }.getOrElse { emptyList() }
    // When the summary failed, both summary and message are null.
    return HomeState(summaryOutcome?.summary, summaryOutcome?.message, cards)
}
