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
 * ActionRunnable2's kinds no caller builds (all but 0, 1, 3, 4, 7, 8, 10, 16, 19, 24 and 27), moved here
 * unchanged with the snooze helper only kind 28 uses.
 */
class ActionRunnable4(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {


    private fun snoozeReminder(): Any? {
        val panel = host as ReminderPanel
        val reminder = argument as Reminder
        val choice = model as SnoozeChoice
        val store = panel.store
        val id = reminder.id
        val minutes = choice.minutes
        // Load, change and save happen under store.lock, so two edits holding this lock cannot
        // overwrite each other.
        synchronized(store.lock) {
            val list = store.load()
            val index = list.indexOfFirst { it.id == id }
            // Finished reminders are left untouched.
            if (index >= 0 && !list[index].isDone()) {
                val current = list[index]
                val now = System.currentTimeMillis()
                list[index] = current.copy(updatedAt = now, snoozeMinutes = minutes)
                store.save(list)
            }
        }
        panel.refresh()
        return Unit
    }

    override fun invoke(): Any? {
        return when (kind) {
            2 -> {
                val watcher = host as CallWatcher
                val finished = argument as FinishedCall
                val lookup = model as LookupResult?
                var entry: CallEntry?
                if (watcher.callLogAllowed()) {
                    // Any exception while reading the call log gives null here, and the call is
                    // then recorded without a log match.
                    entry = runCatching {
                        val matcher = watcher.matcher
                        // The id set is copied under the lock, so the slow log search below runs
                        // without holding it.
                        val seen = synchronized(watcher.lock) { watcher.recentIds.toSet() }
                        val event = finished.event
                        var match: LogMatch? = null
                        // The call log can lag behind the call; retry a few times.
                        for (attempt in 0 until 8) {
                            // The search window runs from 15 s before the call started to 10 s
                            // after it ended, and at most 25 recent log rows are read. Log ids
                            // already in seen are passed in, so one log row is not matched to two
                            // calls.
                            match = Holder.findMatch(
                                (matcher.first as CallBridge).recentCalls(event.startedAt - 15000L, 25),
                                event,
                                event.startedAt - 15000L,
                                finished.endedAt + 10000L,
                                seen
                            )
                            if (match != null) {
                                break
                            }
                            // The wait of 500 ms happens only between attempts, never after the
                            // eighth. A call that never shows up in the log costs at most 7 × 500
                            // = 3500 ms of waiting.
                            if (attempt < 7) {
                                (matcher.second as (Long) -> Unit)(500L)
                            }
                        }
                        Holder.toEntry(finished, match)
                    }.getOrNull()
                    if (entry == null) {
                        entry = Holder.toEntry(finished, null)
                    }
                } else {
                    entry = Holder.toEntry(finished, null)
                }
                val logId = entry.logId
                if (logId != null) {
                    val id = logId.toLong()
                    synchronized(watcher.lock) {
                        watcher.recentIds.add(id)
                        // This keeps at most 40 remembered log ids, removing from the front of the
                        // collection until the size fits.
                        while (watcher.recentIds.size > 40) {
                            val ids = watcher.recentIds
                            ids.remove(ids.first())
                        }
                    }
                }
                val settings = watcher.settings()
                if (settings.enabled && settings.afterCall && !watcher.isBusy()) {
                    val accountId = entry.accountId
                    val mode = settings.simMode
                    val accounts = settings.simAccounts.toSet()
                    // In "selected" SIM mode with a non-empty list, only calls on a listed account
                    // pass, and a call with a missing or blank account id is rejected. Any other
                    // mode, or an empty list, lets every account through.
                    val accountAllowed = if (mode == "selected" && !accounts.isEmpty()) {
                        if (accountId != null && !accountId.isBlank()) accounts.contains(accountId) else false
                    } else {
                        true
                    }
                    if (accountAllowed) {
                        val number = entry.number
                        if (number != null) {
                            // The lookup passed in is reused only when it is for the same number.
                            // Otherwise the number is looked up again.
                            val result = lookup?.takeIf { CallIds.sameNumber(it.number, number) } ?: watcher.lookup(number)
                            val status = result.status
                            // A lookup counts as failed on ERROR, on NOT_CONNECTED, or when it
                            // reports any problem.
                            val failed = !(status != LookupStatus.ERROR && status != LookupStatus.NOT_CONNECTED && result.problems.isEmpty())
                            // The popup shows for matches or failures. When unknownOnly is off, it
                            // also shows for any status except UNKNOWN_NUMBER. NOT_FOUND also
                            // shows when showNotFound is on.
                            if (result.hasMatches() || failed ||
                                !settings.unknownOnly && result.status != LookupStatus.UNKNOWN_NUMBER ||
                                settings.showNotFound && result.status == LookupStatus.NOT_FOUND
                            ) {
                                val popupContext = watcher.popupContext
                                // The popup is posted to CallPopups.handler, not shown from this
                                // thread.
                                CallPopups.handler.post(ShowPopupTask(popupContext.first as Context, entry, result, 1))
                            }
                        }
                    }
                }
                Unit
            }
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
            9 -> {
                val account = host as String
                val calendar = argument as CalendarInfo
                val chooser = model as CalendarChooser
                val problem = CalendarCheck.problem(account, calendar.accessRole, calendar.isPrimary())
                // When the account cannot write to the calendar, the stored calendar id stays
                // unchanged.
                if (problem != null) {
                    chooser.status = Pair(Tone.Danger, problem)
                } else {
                    val calendarId = calendar.id
                    AppPrefs.sp.edit().putLong("calendarId", calendarId).apply()
                    chooser.status = Pair(Tone.Success, "New events go to \"" + calendar.name + "\".")
                    chooser.pendingCalendar = null
                    chooser.pendingError = null
                }
                chooser.render()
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
            12 -> {
                val picker = host as ActionPicker
                val action = argument as QuickAction
                val choice = model as ActionChoice
                (picker.store as ActionStore).assign(action, choice.value)
                picker.dismiss()
                (picker.refresher as Refresher).refresh()
                Unit
            }
            13 -> {
                val context = host as Context
                val account = argument as String
                val panel = model as GoogleAccountPanel
                GooglePrefs(context, 1).setAccount(account)
                panel.host.toast("Google account: " + account + ". Connect Google again if Tasks asks.")
                panel.close()
                Unit
            }
            14 -> {
                (host as NotePanel).save(argument as String, model as String)
                Unit
            }
            15 -> {
                val view = host as SectionView
                val section = argument as FeedSection
                val layout = model as LinearLayout
                view.load(section.key, layout, SectionLoader(view, layout, null))
                Unit
            }
            17 -> {
                val field = host as InputField
                val query = argument as String
                val searchBox = model as SearchBox
                field.setText(query)
                searchBox.query = query
                searchBox.lastQuery = query
                searchBox.refresh(false, true)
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
            28 -> snoozeReminder()
            else -> {
                // Any kind outside 0 to 28 lands here. The callback runs first, then exactly the
                // chip whose key equals the selection is marked selected.
                val select = host as (String) -> Unit
                val selected = argument as String
                val chips = model as LinkedHashMap<String, TextView>
                select(selected)
                for ((key, tv) in chips) {
                    Chips.setSelected(tv, key == selected, true)
                }
                Unit
            }
        }
    }
}
