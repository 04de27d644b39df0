/*
 * A single function object whose kind picks one of several screen callbacks. first, second and
 * third are values captured at construction, and arg is the value passed at invoke; each branch
 * casts them to the types it needs, so wrong types throw ClassCastException only when the callback
 * runs. Most branches act on views, repositories, the overlay service or a session and return
 * Unit. Kinds 2, 5 and 15 instead return a new EditorState or WorkspaceState built from the one
 * passed in, and kind 3 returns the outcome of a calendar edit.
 */
package app.calls

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.calendar.CalendarEventSpec
import app.calendar.EditConflict
import app.calendar.EditFailed
import app.calendar.EditReadOnly
import app.calendar.EditSaved
import app.calendar.EventMissing
import app.calendar.EventUtils
import app.calendar.InvalidEdit
import app.calendar.RemoteEvent
import app.support.CalendarEditor
import app.support.CalendarEvent
import app.ui.EventEditPage
import app.shortcut2.WorkspaceState
import app.session.ModelSession
import app.workspace.TabIds
import app.workspace.TabKind
import app.workspace.WorkspaceTab
import app.workspace.tabFor
import app.data.ProfileStore
import app.locale.LocaleSwitcher
import app.session.SessionController
import app.session.SessionDefaults
import app.ui.RecordDetailPage
import app.activity3.Activity2
import app.editor.EditorState
import app.overlay.CaptureRequest as CallRecording
import app.activity3.PlanTask as ActivityRecord
import app.activity3.ActivityRepository as TaskRepository
import app.ui.KeyValueEditor
import app.ui.ReasonRow
import app.ui.RecordFormPage
import androidx.emoji2.text.p_2
import app.pipeline.MoveTarget
import app.ui.OdooSession as TaskBoard
import app.activity.ActivityCounter as ChangeCounter
import app.rules.SmartRule as Rule
import app.rules.RuleEngine
import app.ui.RuleDialog
import app.ui.RuleToggle
import app.ui.StagePickerSheet
import app.activity2.LeadRow
import app.leads.LeadStage
import app.ui.bindToggleText
import app.ui3.ToggleSectionView
import app.util.PendingCallHolder
import app.menu2.MenuSnapshot
import app.settings2.ShortcutRepository
import app.share.ShareTarget
import app.ui.ActivityListBuilder
import app.ui.CaptureSettingsPage
import app.ui.OnboardingTracker
import app.ui.SetupMode
import com.synoria.capture.assist.AssistPrefs
import com.synoria.capture.assist.CaptureMode
import com.synoria.capture.service.OverlayService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Callbacks shared by several screens; [kind] selects which one runs (4: the capture method picked, 8: a rescheduled activity, 13: shared text to the overlay, 16: the menu listener). */
@Suppress("UNCHECKED_CAST")
class DispatchLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Builds a kind 6 callback from the reason container, a context and the placeholder view.
     */
    constructor(container: LinearLayout, rows: ReasonRow, context: Context, placeholder: TextView) :
        this(container, context, placeholder, 6)

    /**
     * Any kind other than 0 to 16 falls through to the session reset branch at the end.
     */
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val recording = first as CallRecording
                val onReady = second as () -> Unit
                val activity = third as Activity
                val service = arg as OverlayService
                // The recording is parked in PendingCallHolder before showShared, and the identity
                // check below tells whether the service consumed it.
                PendingCallHolder.pending = recording
                service.showShared("", null, "Phone call recording", "note")
                // Still pending means the service did not take the recording.
                if (PendingCallHolder.pending === recording) {
                    // Clearing it keeps a later capture from picking up this recording. The toast
                    // is shown first, then onReady runs.
                    PendingCallHolder.pending = null
                    SimSupport.toastThenCallback(activity, onReady, "Finish the current capture, then choose the recording again.")
                } else {
                    onReady()
                }
                Unit
            }
            1 -> {
                // Kind 1 only forwards its captured values and the boolean to bindToggleText.
                bindToggleText(first as TextView, second as String, third as ToggleSectionView, arg as Boolean)
                Unit
            }
            2 -> {
                val added = first as ArrayList<String>
                val available = second as ArrayList<String>
                val allowed = third as Set<String>
                val state = arg as EditorState
                val columns = state.columns
                // Visible columns keep only allowed keys, then the added keys are appended without
                // duplicates. For example, visible [a, b, x], allowed {a, b} and added [b, c] give
                // [a, b, c].
                val kept = columns.visibleKeys.filter { allowed.contains(it) }
                state.copy(columns = columns.copy(visibleKeys = (kept + added).distinct(), available = available))
            }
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
                // The checks run in a fixed order: a local copy that is missing or deleted is
                // read-only, then validation, a remote read, a missing-event check, the conflict
                // check, the write, and finally the cache refresh.
                if (local == null || local.deleted) return EditReadOnly
                val errors = EventUtils.validate(spec)
                if (errors.isNotEmpty()) return InvalidEdit(errors)
                // A read that throws becomes EditFailed with the exception message, or "Calendar
                // error." when there is none.
                val current = try {
                    store.read(eventId)
                } catch (e: Exception) {
                    return EditFailed(e.message ?: "Calendar error.")
                }
                if (current == null) return EventMissing
                // force skips the conflict check, so the write replaces whatever the remote copy
                // holds.
                if (!force && CalendarEditor.hasConflict(local, current)) return EditConflict(current)
                // The spec's calendar id is replaced by the local copy's, so the edit always
                // targets the calendar the event is cached under.
                val write = EventUtils.toWrite(spec.copy(calendarId = local.calendarId), editor.zone())
                val accepted = try {
                    store.update(eventId, write)
                } catch (e: Exception) {
                    return EditFailed(e.message ?: fallback)
                }
                if (!accepted) return EditFailed("The calendar did not accept the change.")
                // The cached copy takes the written title and times, but keeps its key, calendar
                // and creation time.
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
            4 -> {
                val modes = first as List<*>
                val page = second as CaptureSettingsPage
                val listener = third as OnboardingTracker
                // arg is the index of the chosen entry in modes.
                val mode = modes[arg as Int] as CaptureMode
                AssistPrefs.setMode(page.context, mode)
                // SCREEN_SHARING maps to SCREEN_SHARE; any other mode maps to ASSISTANT.
                listener.updateMethod(
                    if (mode == CaptureMode.SCREEN_SHARING) SetupMode.SCREEN_SHARE else SetupMode.ASSISTANT,
                )
                page.refresh()
                Unit
            }
            5 -> {
                val page = first as RecordFormPage
                val field = second as String
                val value = third as String
                val state = arg as EditorState
                val model = page.model
                // Sets one field in the page model's value map, replacing any earlier value for
                // that field; other models' values are left as they are.
                val modelValues = state.valuesFor(model) + (field to value)
                state.copy(values = state.values + (model to modelValues))
            }
            6 -> {
                val container: ViewGroup = first as LinearLayout
                val context = second as Context
                val placeholder: View = third as TextView
                val reason = arg as String
                // A new reason row is appended, and the placeholder is hidden since the list is no
                // longer empty.
                container.addView(ReasonRow.create(context, reason, false))
                placeholder.visibility = View.GONE
                Unit
            }
            7 -> {
                val page = first as RecordDetailPage
                val title = second as TextView
                val archive = third as TextView
                val record = page.record()
                // A missing or blank display name keeps the current title.
                title.text = record?.displayName?.takeUnless { it.isBlank() } ?: title.text
                if (record != null) {
                    val fields = record.fields
                    val active = fields.definitions["active"]
                    // The archive action appears only when the record has a boolean active field.
                    // The label is Restore when active is false and Archive otherwise, including
                    // when the value is null. Nothing here hides it again.
                    if (active?.type == "boolean") {
                        archive.visibility = View.VISIBLE
                        archive.text = if (fields.value("active") == false) "Restore" else "Archive"
                    }
                }
                Unit
            }
            8 -> {
                val drag = first as ActivityListBuilder
                val date = second as LocalDate
                val task = third as Activity2
                // busy, selection and action are reset before the toast, which names the new date
                // as short weekday, day and month in English.
                drag.busy = false
                // The plan loads again, so the task shows under its new date.
                drag.environment.load(true) { drag.environment.poller?.run() }
                drag.selectedId = 0
                drag.action = ""
                drag.environment.feedback.showToast(
                    "Moved to " + date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)) + ".",
                )
                Unit
            }
            9 -> {
                val holder = first as p_2
                val activity = second as ActivityRecord
                val target = third as MoveTarget
                // The value returned by this call replaces the original activity on the board.
                // Then the change counter goes up and a toast names the target stage.
                val moved = p_2.b(holder, activity, null, target.stageId, target.stageName, null, 50)
                (holder.d_2 as TaskBoard).update { it.replace(activity, moved) }
                holder.b = 0
                ChangeCounter.count++
                (holder.d_2 as TaskBoard).feedback.showToast("Moved to " + target.stageName + ".")
                Unit
            }
            10 -> {
                val activity = first as ActivityRecord
                val date = second as LocalDate
                val note = third as String
                val repository = arg as TaskRepository
                // Kind 10 passes the activity id, new date and note to the repository in one call.
                repository.updateTaskDeadline(activity.id, date, note)
                Unit
            }
            11 -> {
                val sheet = first as StagePickerSheet
                val row = second as LeadRow
                val options = third as List<*>
                val index = arg as Int
                // options holds pairs whose second element is the stage, and arg is the chosen
                // index.
                sheet.store.update(row.id, stage = (options[index] as Pair<*, *>).second as LeadStage)
                sheet.dismiss()
                Unit
            }
            12 -> {
                val context = first as Context
                val editor = second as KeyValueEditor
                val container = third as LinearLayout
                val key = arg as String
                // Adds a row for the given key with an empty value.
                KeyValueEditor.addRow(context, editor, container, key, "")
                Unit
            }
            13 -> {
                val title = first as String
                val text = second as String
                val target = third as ShareTarget
                val service = arg as OverlayService
                // Kind 13 shows the shared title and text in the overlay under the target's kind.
                service.showShared(title, null, text, target.kind)
                Unit
            }
            // CaptureHub's menu listener: a new menu snapshot replaces the shortcut repository's
            // copy of the catalog and what it resolved from the old one, then its listeners hear
            // of it.
            14 -> {
                // Submits a RuleToggle carrying the new enabled flag, the full rule list and the
                // rule to the current RuleEngine, then closes the dialog.
                val dialog = first as RuleDialog
                val rules = second as List<*>
                val rule = third as Rule
                val enabled = arg as Boolean
                RuleEngine.current().submit(RuleToggle(enabled, rules, rule))
                dialog.dismiss()
                Unit
            }
            15 -> {
                val session = first as ModelSession
                val recordKey = second as String
                val draftKey = third as String
                val state = arg as WorkspaceState
                // A NEW_RECORD tab is looked up first by recordKey, or as an unkeyed tab whose
                // draftKey equals recordKey. Failing that, a draftKey match counts, but only when
                // the session record's key has no '~'.
                val existing = state.tabs.firstOrNull {
                    it.kind == TabKind.NEW_RECORD &&
                        (it.recordKey == recordKey || (it.recordKey == null && it.draftKey == recordKey))
                } ?: state.tabs.firstOrNull {
                    it.kind == TabKind.NEW_RECORD && it.draftKey == draftKey &&
                        session.record?.key?.contains('~') != true
                }
                // When no tab matches, one is made from the session record, or else a new tab
                // titled "New " with the lowercased label.
                val tab = existing ?: session.record?.let { tabFor(it) } ?: WorkspaceTab(
                    TabIds.nextId(),
                    TabKind.NEW_RECORD,
                    "New " + session.label.lowercase(Locale.ROOT),
                    null,
                    null,
                    recordKey,
                    recordKey,
                    null,
                    0,
                    0,
                )
                val front = listOf(tab)
                val rest = state.tabs.filter { it.id != tab.id }
                // The chosen tab moves to the front, the rest keep their order, and the list is
                // cut to 60 tabs, so the last ones drop off.
                state.copy(tabs = (front + rest).take(60))
            }
            16 -> {
                val repository = first as ShortcutRepository
                repository.modelCatalog = arg as MenuSnapshot
                repository.modelCache.clear()
                // Listeners hear of the change only after both the catalog and the cache have been
                // replaced.
                repository.notifyListeners()
                Unit
            }
            else -> {
                val controller = first as SessionController
                val profiles = second as ProfileStore
                val context = third as Context
                // Disconnect and the language reset each run inside runCatching, so a failure in
                // either still lets the snapshot be rebuilt.
                runCatching { controller.disconnect() }
                runCatching {
                    val profile = profiles.load()
                    if (profile != null) {
                        // The profile's language is applied against the default language. Without
                        // a saved profile, this step does nothing.
                        LocaleSwitcher.applyLanguage(context, SessionDefaults.defaultLanguage(), profile.language)
                    }
                }
                // Snapshot, pending work and the view are updated while holding the controller's
                // monitor, so other code that synchronizes on it sees them change together.
                synchronized(controller) {
                    val snapshot = controller.buildSnapshot()
                    controller.snapshot = snapshot
                    controller.pending = null
                    controller.view.render(snapshot)
                    controller.notifyChanged()
                }
                Unit
            }
        }
    }
}
