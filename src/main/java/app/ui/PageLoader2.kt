package app.ui

import app.dispatch.AppServices
import app.activity3.AgendaData
import app.activity3.ServiceContainer
import app.activity3.TaskRecord
import app.calendar.CalendarMessageException
import app.calendar.SyncOutcome as CalendarOutcome
import app.activity2.ActivityFeed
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
import app.odoo.model.Follower

/** Runs the calendar step; any failure becomes a message result instead of a crash. */
internal fun checkCalendar(check: (Boolean) -> CalendarOutcome, flag: Boolean): Any = runCatching { check(flag) }.getOrElse { thrown ->
    CalendarMessageException(OdooErrors.userMessage(thrown.message, "UNKNOWN"))
}

/**
 * Runs the follow action for the record and fetches its partner matches.
 */
internal fun loadFollowState(helper: OdooHelper2, textStyle: RecordPage, follow: Boolean): Pair<ActionResult, Result<Pair<List<Follower>, Boolean>>> =
    Pair(
        OdooHelper2.runOdooCall(
            FollowTask(helper.secondary as OdooHelper2, textStyle.companyId, follow, textStyle.model, textStyle.recordId)
        ),
        OdooHelper2.fetchPartnerMatches(textStyle.recordId, textStyle.companyId, textStyle.model),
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

/** Loads the day counter for the given key; null on failure. */
internal suspend fun loadAppServicesCount(username: String, flag: Boolean): ActivityFeed.FetchResult? = runCatching {
    AppServices.dayCounterStore.increment(username, flag)
}.getOrNull()
