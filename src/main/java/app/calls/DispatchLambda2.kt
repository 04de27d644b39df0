package app.calls

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.calendar.CalendarEvent
import app.calendar.CalendarEventSpec
import app.calendar.EditConflict
import app.calendar.EditFailed
import app.calendar.EditReadOnly
import app.calendar.EditSaved
import app.calendar.EventMissing
import app.calendar.EventUtils
import app.calendar.InvalidEdit
import app.calendar.RemoteEvent
import app.data.ProfileStore
import app.locale.LocaleSwitcher
import app.session.ModelSession
import app.session.SessionController
import app.session.SessionDefaults
import app.share.ShareTarget
import app.support.CalendarEditor
import app.ui.EventEditPage
import app.ui.RecordDetailPage
import app.workspace.TabIds
import app.workspace.TabKind
import app.shortcut2.WorkspaceState
import app.workspace.WorkspaceTab
import app.workspace.tabFor
import com.synoria.capture.service.OverlayService
import java.time.LocalDate
import java.util.Locale

/** DispatchLambda's kinds no caller builds (3), moved here unchanged. */
@Suppress("UNCHECKED_CAST")
class DispatchLambda2(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Each kind reads first, second, third and arg as fixed types; a wrong type throws
     * ClassCastException.
     */
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            3 -> {
                val page = first as EventEditPage
                val remote = second as RemoteEvent
                val spec = third as CalendarEventSpec
                val force = arg as Boolean
                val editor = page.editor
                val eventId = remote.id
                val fallback = "The calendar did not accept the change."
                val store = editor.store
                val cache = editor.cache
                val local = cache.get(eventId)
                // Without a live local copy the event is treated as read-only and the store is not
                // read.
                if (local == null || local.deleted) return EditReadOnly
                // Validation runs before any store access.
                val errors = EventUtils.validate(spec)
                if (errors.isNotEmpty()) return InvalidEdit(errors)
                val current = try {
                    store.read(eventId)
                } catch (e: Exception) {
                    return EditFailed(e.message ?: "Calendar error.")
                }
                if (current == null) return EventMissing
                // force skips the conflict check and overwrites the current store version.
                if (!force && CalendarEditor.hasConflict(local, current)) return EditConflict(current)
                // The calendar always comes from the local copy, whatever the spec holds.
                val write = EventUtils.toWrite(spec.copy(calendarId = local.calendarId), editor.zone())
                val accepted = try {
                    store.update(eventId, write)
                } catch (e: Exception) {
                    return EditFailed(e.message ?: fallback)
                }
                if (!accepted) return EditFailed("The calendar did not accept the change.")
                // The cache is updated only after the store accepted the write, keeping the local
                // key and creation time.
                cache.put(
                    CalendarEvent(
                        local.key,
                        eventId,
                        local.calendarId,
                        write.title,
                        write.start,
                        write.end,
                        write.allDay,
                        local.createdAt,
                        false,
                    ),
                )
                EditSaved()
            }
        }
    }
}
