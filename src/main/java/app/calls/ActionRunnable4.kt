package app.calls

import activities.Activity
import activities.ActivityDraft
import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import calendar.CalendarInfo
import capture.Screenshot
import common.Holder
import common.SectionLoader
import core.AppPrefs
import core.Theme
import feed.FeedItem
import feed.FeedSection
import panels.ActivityFeed
import panels.StatusPicker
import files.FileRules
import google.CalendarCheck
import google.TaskApiException
import google.TaskErrorKind
import google.TaskResult
import jobs.BackgroundJob
import kotlinx.coroutines.launch
import models.ModelCatalog
import models.SearchModels
import odoo.ActionChoice
import odoo.ActionStore
import odoo.ActivityType
import odoo.QuickAction
import org.json.JSONException
import org.json.JSONObject
import panels.ActionPicker
import panels.ActivityList
import panels.ActivityMenuListener
import panels.CalendarChooser
import panels.Confirmations
import panels.DefaultActionListener
import panels.DefaultsPanel
import panels.Feedback
import panels.FieldDefault
import panels.GoogleAccountPanel
import panels.NotePanel
import app.calls.OverlayAction
import panels.OverlayView
import panels.PanelHost
import panels.ReminderPanel
import panels.Refresher
import panels.ScreenshotJob
import panels.SearchBox
import panels.SectionView
import app.ui.TaskPanel
import panels.UiKit
import reminders.Reminder
import scan.ScanResult
import schedule.SnoozeChoice
import app.form.AttachmentLimits
import app.form.CustomModels
import settings.GooglePrefs
import settings.JsonFieldMapper
import settings.MimeDefaults
import settings.ModelDefault
import settings.Retention
import settings.SearchSettings
import app.form.SettingsCodec
import settings.SettingsStore
import util.Formats
import util.KeyCipher
import widgets.Chips
import widgets.IconButton
import widgets.InputField
import app.ui3.Tone
import java.time.LocalDate

/**
 * ActionRunnable2's kinds no caller builds that are not yet back in it (5, 6, 11, 15, 18, 20 to 23, 25
 * and 26), moved here unchanged.
 */
class ActionRunnable4(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {


    override fun invoke(): Any? {
        return when (kind) {
            5 -> {
                (host as ActivityList).reschedule(argument as Activity, model as LocalDate?)
                Unit
            }
            6 -> {
                val list = host as ActivityList
                val activity = argument as Activity
                val anchor = model as IconButton
                val context = list.host.context()
                // 8388613 is Gravity.END. Item ids 0 to 3 are what ActivityMenuListener receives,
                // and ids 1 to 3 exist only for editable activities.
                val popupMenu = PopupMenu(context, anchor, 8388613)
                popupMenu.menu.add(0, 0, 0, "Open in Odoo")
                if (activity.editable) {
                    popupMenu.menu.add(0, 1, 1, "Edit")
                    popupMenu.menu.add(0, 2, 2, "Assign")
                    popupMenu.menu.add(0, 3, 3, "Cancel activity")
                }
                popupMenu.setOnMenuItemClickListener(ActivityMenuListener(list, activity))
                popupMenu.show()
                Unit
            }
            11 -> {
                val panel = host as DefaultsPanel
                val field = argument as FieldDefault
                val defaults = model as ArrayList<*>
                // match is null when no stored default has this field's key.
                val match = defaults.firstOrNull { (it as ModelDefault).key == field.key } as ModelDefault?
                val context = panel.context()
                AlertDialog.Builder(context).setTitle(field.label + ": " + field.value)
                    .setItems(arrayOf<CharSequence>("Change", "Remove"), DefaultActionListener(match, panel, field))
                    .setNegativeButton("Cancel", null).show()
                Unit
            }
            15 -> {
                val view = host as SectionView
                val section = argument as FeedSection
                val layout = model as LinearLayout
                view.load(section.key, layout, SectionLoader(view, layout, null))
                Unit
            }
            18 -> {
                val overlay = host as OverlayView
                val shot = argument as Screenshot?
                val scan = model as ScanResult?
                val scope = overlay.scope
                if (shot != null) {
                    val bitmap = shot.bitmap
                    // The screenshot job starts only when the shot has a bitmap and is marked
                    // ready.
                    if (bitmap != null && shot.isReady) {
                        overlay.screenshotJob = scope.launch(block = ScreenshotJob(overlay, shot, bitmap, null))
                    }
                }
                if (scan == null) {
                    // Any running AI read is cancelled first, so at most one is in flight. A new
                    // one starts only with a shot, AI enabled and a non-blank key.
                    overlay.aiJob?.cancel(null)
                    if (shot != null && AppPrefs.aiEnabled() && !AppPrefs.aiKey().isBlank()) {
                        overlay.showStatus("ai", "AI is reading the screen…", Theme.current().accent)
                        val reader = overlay.reader
                        overlay.aiJob = scope.launch(block = BackgroundJob(overlay, shot, reader, null, 21))
                    }
                }
                // Nothing captured yet: try again shortly.
                if (shot == null && scan == null) {
                    // The retry uses OverlayAction kind 3 after 600 ms.
                    overlay.handler.postDelayed(OverlayAction(overlay, 3), 600L)
                }
                Unit
            }
            20 -> {
                val panel = host as TaskPanel
                val title = argument as String
                val dueText = model as String
                val creator = panel.creator()
                // Runs of control characters and whitespace become one space, and the result goes
                // through Formats.clip with 1024.
                val cleanTitle = Formats.clip(1024, title.replace(Regex("[\\p{Cntrl}\\s]+"), " "))
                val result: TaskResult
                if (cleanTitle.length == 0) {
                    result = creator.failure(Feedback(TaskErrorKind.OTHER, 4, "Type a title for the task."))
                } else {
                    var due: LocalDate? = null
                    val parsedDue = creator.parseDate(dueText)
                    // An empty or blank due text means no due date. Non-blank text that does not
                    // parse ends the action with a failure before any API call.
                    if (parsedDue == null) {
                        if (!dueText.isBlank()) {
                            return creator.failure(Feedback(TaskErrorKind.OTHER, 4, "Use the date format YYYY-MM-DD, or leave it empty."))
                        }
                    } else {
                        due = parsedDue
                    }
                    result = try {
                        // Only TaskApiException becomes a failure result. Any other exception
                        // leaves invoke.
                        creator.api.insertTask(creator.listId, cleanTitle, due)
                        creator.success()
                    } catch (e: TaskApiException) {
                        creator.failure(creator.describe(e))
                    }
                }
                result
            }
            21 -> {
                val account = host as String
                val calendar = argument as CalendarInfo
                val panel = model as TaskPanel
                val problem = CalendarCheck.problem(account, calendar.accessRole, calendar.isPrimary())
                // When the check reports a problem, the stored calendar id stays unchanged, and
                // listeners are still told to redraw.
                if (problem != null) {
                    panel.status = problem
                    panel.screen.listener?.onChanged()
                } else {
                    panel.screen.services.calendarPrefs.setCalendarId(calendar.id)
                    panel.status = "New events go to \"" + calendar.name + "\"."
                    panel.pendingCalendar = null
                    panel.screen.listener?.onChanged()
                }
                Unit
            }
            22 -> {
                val input = host as EditText
                val text = argument as String
                val date = (model as TaskPanel).creator().parseDate(text)
                val iso = date?.toString()
                // Text that does not parse as a date clears the field.
                input.setText(iso ?: "")
                Unit
            }
            23 -> {
                val titleInput = host as EditText
                val dueInput = argument as EditText
                val panel = model as TaskPanel
                val title = titleInput.text.toString()
                val due = dueInput.text.toString()
                if (title.isBlank()) {
                    panel.screen.host.toast("Type a title for the task.")
                } else {
                    // The drafts are cleared as soon as the task is handed to runTask, before its
                    // result is known.
                    panel.runTask(ActionRunnable2(panel, title, due, 20))
                    panel.draftTitle = ""
                    panel.draftDue = ""
                }
                Unit
            }
            25 -> {
                val controller = host as androidx.emoji2.text.p_2
                val draft = argument as ActivityDraft
                val type = model as ActivityType
                Confirmations.show(controller.d_2 as Confirmations, PendingUpdate(draft, 22, type), ConfirmAction(controller, draft, type, 9))
                Unit
            }
            26 -> {
                (host as androidx.emoji2.text.p_2).e(argument as ActivityDraft, model as LocalDate?)
                Unit
            }
            else -> Unit
        }
    }
}
