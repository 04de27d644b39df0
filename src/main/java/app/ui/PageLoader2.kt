package app.ui

import app.dispatch.AppServices
import app.activity3.AgendaData
import app.activity3.ServiceContainer
import app.activity3.TaskRecord
import app.calendar.CalendarMessageException
import app.calendar.CalendarOutcome
import app.calls.TaskRunner
import app.capture.model.ApiException
import app.capture.model.OdooErrors
import app.dispatch.OdooHelper2
import app.filter.CardId
import app.filter.InsightsManager
import app.home.HomeAction
import app.home.HomeState
import app.velmelor.SummaryResult
import app.odoo.sync.ActionResult
import app.odoo.sync.FollowTask

/** Runs the calendar step; any failure becomes a message result instead of a crash. */
internal fun checkCalendar(check: (Boolean) -> CalendarOutcome, flag: Boolean): Any = runCatching { check(flag) }.getOrElse { thrown ->
    CalendarMessageException(OdooErrors.userMessage(thrown.message, "UNKNOWN"))
}

/**
 * Runs the follow action for the record and fetches its partner matches.
 */
internal fun loadFollowState(helper: OdooHelper2, textStyle: TextStyle2, follow: Boolean): Pair<ActionResult, Result<List<PartnerMatch>>> =
    Pair(
        OdooHelper2.runOdooCall(
            FollowTask(helper.secondary as OdooHelper2, textStyle.recordId, follow, textStyle.model, textStyle.linkedPartnerId)
        ),
        OdooHelper2.fetchPartnerMatches(textStyle.linkedPartnerId, textStyle.recordId, textStyle.model),
    )

/**
 * Runs an Odoo action; on failure returns the cached state together with the
 * error message, or a "not connected" message when the error carries none.
 */
internal suspend fun runOdooAction(scheduler: OdooSession, flag: Boolean): Any? {
    val container = scheduler.odooModel
    val connKey = scheduler.connKey
    // Any failure, not only ApiException, falls back to the cached plan. The second field is true
    // only when such a plan exists. The message comes from an ApiException, otherwise "Odoo is not
    // connected."
    return runCatching { container.api.execute(TaskRunner(22, scheduler), connKey() as String, flag) }
        .getOrElse { thrown ->
            TaskRecord(
                container.api.getCachedPlan(connKey() as String),
                container.api.getCachedPlan(connKey() as String) != null,
                (thrown as? ApiException)?.message ?: "Odoo is not connected.",
            )
        }
}

/**
 * Loads the day summary and the home cards; the cards are written to the cache.
 */
internal suspend fun loadDailySummary(page: ScreenPage, flag: Boolean): Any? {
    // A failed summary load gives null, and the cards below are still loaded on their own.
    val summaryOutcome: SummaryResult? = runCatching {
        ServiceContainer.myDayStore.loadActivities(HomeAction(page, 7), AgendaData.current(), ServiceContainer.lazyPrefs2, flag)
    }.getOrNull()
    val cards = runCatching {
        val query = InsightsManager.createQuery()
        // Hidden cards are left out, except CALLS_TODAY.
        val active = InsightsManager.getCards()
            .filter { hidden ->
                !hidden.hidden || hidden == CardId.CALLS_TODAY
            }
        // Snapshots are built only for the visible cards plus CALLS_TODAY.
        val snapshots = query.settings.summariesFor(active)
        // If writing the cache throws, the whole cards result becomes an empty list, even though
        // the snapshots were built.
        InsightsManager.cache.writeCards(query.scope, snapshots)
        snapshots
    }.getOrElse { emptyList() }
    // When the summary failed, both summary and message are null.
    return HomeState(summaryOutcome?.summary, summaryOutcome?.message, cards)
}

/** Loads the day counter for the given key; null on failure. */
internal suspend fun loadAppServicesCount(username: String, flag: Boolean): Int? = runCatching {
    AppServices.dayCounterStore.load(username, flag)
}.getOrNull()
