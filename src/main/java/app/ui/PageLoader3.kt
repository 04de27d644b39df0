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

/** Loads the day counter for the given key; null on failure. */
internal suspend fun loadAppServicesCount(username: String, flag: Boolean): Int? = runCatching {
    AppServices.dayCounterStore.load(username, flag)
}.getOrNull()
