/*
 * Two suspend functions each run a task on Dispatchers.Default and then, back in the caller's
 * context, apply the result to a view. syncCalendarEvent replaces the editor's "last event" row
 * and attaches Undo and Edit actions to it. It does this only if the editor still shows the
 * position the load was started for. syncQuietRecords loads filters once per screen, then loads
 * the records, fills the team and source lookups, sets the error text and renders.
 */
package app.ui

import app.action.QuietScreen
import app.activity.listTitle
import app.dispatch.AppServices
import app.capture.model.OdooErrors
import app.util.DesignSettings
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the last added calendar event and, if [position] is still the editor's current one,
 * shows it with Undo and Edit actions.
 */
internal suspend fun syncCalendarEvent(position: Int, editor: CalendarOptionsView) {
    val container = editor.container
    val event = withContext(Dispatchers.Default) {
        syncTask(editor, 3)
    }
    // The position is compared after the load, so a result that arrives after the editor has moved
    // on is dropped.
    val isMine = position == editor.currentPosition
    if (isMine) {
        // The loop walks backwards so that removing a child does not shift the indices still to be
        // visited.
        for (i2 in container.childCount - 1 downTo 0) {
            if ((container.getChildAt(i2).tag) == "last-calendar-event")
                container.removeViewAt(i2)
        }
        // With no event, the old row is still removed and nothing replaces it.
        if (event != null) {
            val zone = ZoneId.systemDefault()
            val s1 = "Last event added: ${event.listTitle(zone)}"
            val layout = editor.createRow(
                colors = DesignSettings.getThemeColors().secondaryText,
                title = s1
            )
            layout.tag = "last-calendar-event"
            // Undo uses mode 0 and Edit uses mode 1 on the same event.
            editor.addAction(
                row = layout,
                label = "Undo",
                listener = EventEditorAction(
                    host = editor,
                    event = event,
                    mode = 0
                )
            )
            editor.addAction(
                row = layout,
                label = "Edit",
                listener = EventEditorAction(
                    host = editor,
                    event = event,
                    mode = 1
                )
            )
            container.addView(layout)
        }
    }
}

suspend fun syncQuietRecords(screen: QuietScreen) {
    val userId = AppServices.settingsStore().currentUserId()
    // The filter load runs only while loading is false. This function sets the flag and does not
    // clear it, so a later call goes straight to the record load.
    if (!screen.loading) {
        screen.loading = true
        withContext(Dispatchers.Default) {
            diagnosticsTask(null, 8)
        }.onSuccess { if (it.isNotEmpty()) screen.filters = it }
    }
    val result = withContext(Dispatchers.Default) {
        actionContinuation(screen, userId)
    }
    // On failure the records become null. On success the error text below becomes null.
    screen.records = result.getOrNull()
    result.getOrNull()?.forEach {
        // Ids of zero or less are skipped, so those names never enter the lookups.
        if (it.teamId > 0) screen.stages[it.teamId] = it.teamName
        if (it.sourceId > 0) screen.sources[it.sourceId] = it.sourceName
    }
    screen.error = result.exceptionOrNull()?.let { OdooErrors.describeText(it) }
    screen.render()
}
