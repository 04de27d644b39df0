package app.ui

import app.action.QuietScreen
import app.activity2.ActivityModel
import app.activity2.LeadRow
import app.activity2.NotifySettings
import app.calendar.CalendarEvent
import app.capture.model.SessionManager
import app.dispatch.AppServices
import app.records.all
import app.records.deleted
import app.rules.ActivityRepository
import calendar.sync.CalendarStore

/**
 * The event the calendar options added last (kind 3): the newest logged event not deleted since,
 * as the device calendar now holds it; null when there is none or the calendar no longer has it.
 */
internal fun syncTask(editor: CalendarOptionsView, kind: Int): CalendarEvent? {
    val services = editor.calendar
    val store = services.second as app.records.EventRecordStore
    val last = synchronized(store) { store.all().filter { !it.deleted }.maxByOrNull { it.createdAt } } ?: return null
    return (services.first as CalendarStore).queryById(last.eventId)
}

/** The record types the quiet list can filter by (kind 8). */
internal fun diagnosticsTask(arg: Any?, kind: Int): Result<List<ActivityModel>> =
    runCatching { ActivityRepository(SessionManager.client()).getActivityModels() }

/**
 * The quiet records for [screen]'s filters; [userId] is the signed-in user its "mine only" means
 * (the repository's client is that user).
 */
internal fun actionContinuation(screen: QuietScreen, userId: Int): Result<List<LeadRow>> = runCatching {
    ActivityRepository(SessionManager.client()).getActivities(
        screen.selectedFilter, System.currentTimeMillis(), AppServices.settingsStore.getStaleDays(),
        screen.mineOnly, screen.selectedStageId, screen.selectedSourceId,
    )
}

/** The signed-in Odoo user's id (whom the quiet list's "mine only" means). */
internal fun NotifySettings.currentUserId(): Int = SessionManager.client().uid
