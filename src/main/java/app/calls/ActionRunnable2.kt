/*
 * Bundles many unrelated UI and call-handling callbacks into one object that is both a no-argument
 * function and a click listener. The integer kind picks the branch of invoke or onClick that runs
 * and decides how the three untyped slots host, argument and model are cast. A caller builds it
 * with the slot values its kind expects and hands it to anything that takes a Function0 or
 * View.OnClickListener; if the slot types do not fit the kind, the cast throws ClassCastException
 * when the branch runs. Branches share app-wide state such as AppPrefs.sp, SettingsStore and
 * CallOverlayManager, and some queue further runnables or coroutine jobs to carry work onto
 * another thread.
 */
package app.calls

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import app.activity3.Activity2
import app.activity3.PlanTask as ActivityDraft
import app.calendar.CalendarInfo2 as CalendarInfo
import app.capture.actions.ActionItem
import app.capture.model.DupeMatch
import app.capture.model.FileTypes
import app.capture.model.LoginRequest
import app.capture.model.OdooAddress as LoginUrls
import app.dispatch.OdooHelper2 as Holder
import app.domain2.PropVal
import app.form.AttachmentLimits
import app.form.CustomModel
import app.form.CustomModels
import app.form.DateSection
import app.form.PrefStore as GooglePrefs
import app.form.SearchOptions
import app.form.SettingsCodec
import app.form.key
import app.format.Formats
import app.menu.ModelSearch
import app.odoo.sync.CtxRecord
import app.support.CallBridge
import app.ui.ActivityListBuilder
import app.ui.BaseField
import app.ui.DetailPage
import app.ui.DuplicateCheckPanel
import app.ui.FieldListEditor
import app.ui.OdooSession as Confirmations
import app.ui.TaskPanel
import app.ui.WidgetKit
import app.ui.insertTask
import app.ui3.Theme
import app.ui3.Tone
import app.util.AppPrefs
import calendar.CalendarEvent
import calendar.CalendarTarget
import capture.Screenshot
import com.synoria.capture.ui.OdooLoginActivity
import common.SectionLoader
import feed.FeedSection
import google.CalendarCheck
import google.TaskApiException
import google.TaskErrorKind
import google.TaskResult
import java.time.LocalDate
import jobs.BackgroundJob
import kotlinx.coroutines.launch
import odoo.ActionChoice
import odoo.ActionStore
import odoo.ActivityType
import odoo.QuickAction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import outbox.HistoryStore as KeyCipher
import panels.ActionPicker
import panels.ActivityList
import panels.ActivityMenuListener
import panels.CalendarChooser
import panels.CalendarPanel
import panels.CustomModelsPanel
import panels.DefaultActionListener
import panels.DefaultsPanel
import panels.Feedback
import panels.FieldDefault
import panels.GoogleAccountPanel
import panels.NotePanel
import panels.OverlayView
import panels.Refresher
import panels.ReminderPanel
import panels.ScreenshotJob
import panels.SearchBox
import panels.SectionView
import panels.refresh
import reminders.Reminder
import scan.ScanResult
import schedule.SnoozeChoice
import settings.JsonFieldMapper
import settings.ModelDefault
import settings.SettingsStore
import widgets.Chips
import widgets.IconButton
import widgets.InputField

/**
 * One of several small actions; [kind] selects which one runs and how
 * [host], [argument] and [model] are read.
 */
class ActionRunnable2(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?>, View.OnClickListener {

    /**
     * Puts the search hit in host and the call card in argument under kind 1, the order in which
     * branch 1 of invoke casts them back.
     */
    constructor(handler: CallCardView, hit: CtxRecord, call: InCallModel) : this(hit, handler, call, 1)

    /** DuplicateCheckPanel's clicks: the panel becomes host and [argument] the clicked match or toggle. */
    constructor(panel: DuplicateCheckPanel, kind: Int, argument: Any?) : this(panel, argument, null, kind)

    /**
     * DuplicateCheckPanel's clicks: kind 7 opens the match in Odoo (its link, in the browser or the
     * Odoo app); kind 8 is the "More fields" / "Fewer fields" toggle of the form.
     */
    override fun onClick(view: View?) {
        // The cast does not depend on kind, so clicking an instance whose host is not a
        // DuplicateCheckPanel throws here.
        val panel = host as DuplicateCheckPanel
        when (kind) {
            // runCatching swallows any failure, for example when no installed app can handle the
            // link, so the click then does nothing. The new-task flag is needed because the
            // panel's context need not be an Activity.
            7 -> runCatching {
                panel.context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse((argument as DupeMatch).url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            else -> {
                // The flag is flipped before updateVisibility so the redraw reads the new state;
                // each click alternates between the two layouts.
                panel.expanded = !panel.expanded
                panel.updateVisibility()
            }
        }
    }

    /**
     * FieldListEditor's child edit: the property the child edits takes the child's value (matched by
     * name; the others keep theirs), then the editor reports its own change.
     */
    private fun updatePropValue(): Any? {
        val editor = host as FieldListEditor
        val prop = argument as PropVal
        val child = model as BaseField
        // The map builds a fresh list and assigns it back, so the editor sees a new value. Every
        // entry whose name equals the property's name takes the child's value, so two entries
        // sharing a name would both change.
        editor.values = editor.values.map { current ->
            if (current.name == prop.name) current.withValue(child.getValue()) else current
        }
        // The error is cleared only after the new values are in place.
        editor.clearError()
        return Unit
    }

    /**
     * Snoozes one reminder for the chosen number of minutes by rewriting the stored list, then
     * redraws the panel.
     */
    private fun snoozeReminder(): Any? {
        val panel = host as ReminderPanel
        val reminder = argument as Reminder
        val choice = model as SnoozeChoice
        val store = panel.store
        val id = reminder.id
        val minutes = choice.minutes
        // Load, change and save all happen under the store's lock, so another writer holding the
        // same lock cannot save between the load and this save and lose the update.
        synchronized(store.lock) {
            val list = store.load()
            // The index is -1 when the reminder has been removed in the meantime; then nothing is
            // saved.
            val index = list.indexOfFirst { it.id == id }
            // Finished reminders are left untouched.
            if (index >= 0 && !list[index].isDone()) {
                val current = list[index]
                val now = System.currentTimeMillis()
                // copy keeps every other field. With a 15-minute choice the stored reminder gets
                // snoozeMinutes 15 and updatedAt set to the current time.
                list[index] = current.copy(updatedAt = now, snoozeMinutes = minutes)
                store.save(list)
            }
        }
        // The refresh runs outside the lock and also when nothing was changed.
        panel.refresh()
        return Unit
    }

    /**
     * Runs the branch chosen by kind and returns its result. Every branch returns Unit except kind
     * 20, which returns the TaskResult of creating a task and can leave invoke early with a
     * failure.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Opens the shared capture form, prefilled with the caller's details, for the
                // record type carried by the incoming item.
                val incoming = host as ActionItem
                val handler = argument as CallCardView
                val call = model as InCallModel
                val callerId = incoming.typeId
                // Without a record type, or without CallOverlayManager.contactsSync, nothing is opened. A missing
                // number is written as an empty string.
                if (callerId != null) {
                    val number = call.number ?: ""
                    // The number is formatted before it goes into a three-line text. For example,
                    // an outgoing call becomes "Phone: " plus the formatted number, then "Call: "
                    // plus the direction's label, then "Source: phone call".
                    val prefillText = "Phone: " + PhoneNumbers.formatNumber(number) + "\nCall: " + call.direction.label() + "\nSource: phone call"
                    // contactsSync is read a second time by the safe call on the next line, so a
                    // value cleared in between also opens nothing.
                    if (CallOverlayManager.contactsSync != null) {
                        CallOverlayManager.contactsSync?.showShared(prefillText, null, "phone call", callerId)
                    }
                }
                Unit
            }
            1 -> {
                val handler = argument as CallCardView
                val hit = host as CtxRecord
                val call = model as InCallModel
                val number = call.number
                // The mapping uses the ordinal of hit.kind: ordinals 0 to 4 become CONTACT, LEAD,
                // APPLICANT, TICKET and TASK, and any higher ordinal gives null. Reordering that
                // enum's constants changes which popup a hit gets.
                val matchKind = when (hit.kind.ordinal) {
                    0 -> ResultKind.CONTACT
                    1 -> ResultKind.LEAD
                    2 -> ResultKind.APPLICANT
                    3 -> ResultKind.TICKET
                    4 -> ResultKind.TASK
                    else -> null
                }
                val record = if (matchKind != null) {
                    // The name shown is the partner name, or the title when the partner name is
                    // blank.
                    LookupMatch(matchKind, hit.id, hit.partnerName.ifBlank { hit.title }, hit.title, hit.stage, partnerId = hit.partnerId, companyId = hit.companyId, companyName = hit.companyName)
                } else {
                    null
                }
                if (record == null) {
                    // No popup for this kind of hit: open the record directly.
                    CallOverlayManager.contactsSync?.openRecord(hit.id, hit.model)
                } else {
                    // A call record is built for the popup: start and end are both now, the
                    // duration argument is 0 and the key is hashed from now and the number.
                    val now = System.currentTimeMillis()
                    val entry = CallRecord(SimSupport.hashCallKey(now, number), call.number, call.direction, now, now, 0, false)
                    // A null number is stored as an empty string in the lookup result, which holds
                    // only this one match.
                    val result = LookupResult(number ?: "", LookupStatus.FOUND, listOf(record))
                    CallOverlayManager.showOverlay(handler.context, CallDetails(entry, result), true)
                }
                Unit
            }
            2 -> {
                // Handles a call that has just ended: finds its call-log row, remembers the row
                // id, and decides whether the after-call popup should appear.
                val watcher = host as CallHost.EndedCalls
                val finished = argument as EndedCall
                val lookup = model as LookupResult?
                var entry: CallRecord?
                if (watcher.callLogAllowed()) {
                    entry = runCatching {
                        val matcher = watcher.matcher
                        // A snapshot of the row ids already claimed is taken under the lock, so
                        // the matcher skips rows that earlier calls have used.
                        val seen = synchronized(watcher.lock) { watcher.recentIds.toSet() }
                        val event = finished.call
                        var match: CallLogRow? = null
                        // The call log can lag behind the call; retry a few times.
                        for (attempt in 0 until 8) {
                            match = Holder.matchCallLogRow(
                                (matcher.first as CallBridge).recentCalls(event.startedAt - 15000L, 25),
                                event,
                                event.startedAt - 15000L,
                                finished.endedAt + 10000L,
                                seen
                            )
                            if (match != null) {
                                break
                            }
                            // No wait follows the last try.
                            if (attempt < 7) {
                                (matcher.second as (Long) -> Unit)(500L)
                            }
                        }
                        // match may still be null here, and toCallRecord accepts that.
                        Holder.toCallRecord(finished, match)
                    }.getOrNull()
                    // Any exception in the search gives null from getOrNull; the record is then
                    // built without a log row.
                    if (entry == null) {
                        entry = Holder.toCallRecord(finished, null)
                    }
                } else {
                    entry = Holder.toCallRecord(finished, null)
                }
                val logId = entry.logRowId
                if (logId != null) {
                    val id = logId.toLong()
                    synchronized(watcher.lock) {
                        watcher.recentIds.add(id)
                        // Keeps the set at 40 ids or fewer by removing first() until it fits.
                        while (watcher.recentIds.size > 40) {
                            val ids = watcher.recentIds
                            ids.remove(ids.first())
                        }
                    }
                }
                val settings = watcher.settings()
                // The popup is considered only when the feature and the after-call sheet are on
                // and the watcher does not report itself busy.
                if (settings.enabled && settings.afterCallSheet && !watcher.isBusy()) {
                    val accountId = entry.accountId
                    val mode = settings.simMode
                    val accounts = settings.simAccounts.toSet()
                    // SIM filter: with mode "selected" and the set {"A"}, a call on account "B",
                    // or with a null or blank account, is rejected. Any other mode, or an empty
                    // set, accepts every call.
                    val accountAllowed = if (mode == "selected" && !accounts.isEmpty()) {
                        if (accountId != null && !accountId.isBlank()) accounts.contains(accountId) else false
                    } else {
                        true
                    }
                    if (accountAllowed) {
                        val number = entry.number
                        if (number != null) {
                            // The lookup passed in is reused only when its number is the same
                            // phone number as the entry's; otherwise a new lookup runs here.
                            val result = lookup?.takeIf { SimSupport.samePhoneNumber(it.number, number) } ?: watcher.lookup(number)
                            val status = result.status
                            // failed is true when the status is ERROR or NOT_CONNECTED, or when
                            // the result lists any problem.
                            val failed = !(status != LookupStatus.ERROR && status != LookupStatus.NOT_CONNECTED && result.problems.isEmpty())
                            // && binds tighter than ||, so the popup shows for a found number, a
                            // failed lookup, any status but UNKNOWN_NUMBER when onlyKnownNumbers
                            // is off, or NOT_FOUND when askNewCustomer is on. With
                            // onlyKnownNumbers on, askNewCustomer off and a clean NOT_FOUND, no
                            // popup appears.
                            if (result.isFound || failed ||
                                !settings.onlyKnownNumbers && result.status != LookupStatus.UNKNOWN_NUMBER ||
                                settings.askNewCustomer && result.status == LookupStatus.NOT_FOUND
                            ) {
                                val popupContext = watcher.popupContext
                                // The popup is posted to CallOverlayManager.mainHandler, not shown from this
                                // thread.
                                CallOverlayManager.mainHandler.post(TaskRunnable(popupContext.first as Context, entry, result, 1))
                            }
                        }
                    }
                }
                Unit
            }
            3 -> {
                // Copies the chosen call-log row's number and cached name into the two input
                // fields.
                val numberInput = host as EditText
                val match = argument as CallLogRow
                val nameInput = model as EditText
                numberInput.setText(match.number)
                nameInput.setText(match.cachedName)
                Unit
            }
            4 -> {
                val context = host as Context
                val entry = argument as CallRecord
                val result = model as LookupResult
                // The same overlay call as kind 1, but with false as the last argument.
                CallOverlayManager.showOverlay(context, CallDetails(entry, result), false)
                Unit
            }
            5 -> {
                (host as ActivityList).requestReschedule(argument as Activity2, model as LocalDate)
                Unit
            }
            6 -> {
                val list = host as ActivityList
                val activity = argument as Activity2
                val anchor = model as IconButton
                val context = list.environment.host.context
                // Menu item ids 0 to 3 are what ActivityMenuListener receives. The three editing
                // items are added only when the activity can be written, so a read-only activity
                // offers just "Open in Odoo".
                val popupMenu = PopupMenu(context, anchor, 8388613)
                popupMenu.menu.add(0, 0, 0, "Open in Odoo")
                if (activity.canWrite) {
                    popupMenu.menu.add(0, 1, 1, "Edit")
                    popupMenu.menu.add(0, 2, 2, "Assign")
                    popupMenu.menu.add(0, 3, 3, "Cancel activity")
                }
                popupMenu.setOnMenuItemClickListener(ActivityMenuListener(list, activity))
                popupMenu.show()
                Unit
            }
            7 -> {
                // Saves the assistant key and model name from two inputs into AppPrefs.sp.
                val keyInput = host as EditText
                val modelInput = argument as EditText
                val panelHost = model as DetailPage
                // A blank key field keeps the key already stored.
                if (!keyInput.text.isBlank()) {
                    val key = keyInput.text.toString().trim()
                    val editor = AppPrefs.sp.edit()
                    val plain = key.trim()
                    val encrypted = if (plain.length == 0) {
                        ""
                    } else {
                        try {
                            KeyCipher.encrypt(plain)
                        } catch (e: Exception) {
                            // Drop the cached key and try once more with a fresh one.
                            KeyCipher.cachedKey = null
                            // If the retry also fails, the exception leaves invoke and nothing is
                            // stored.
                            KeyCipher.encrypt(plain)
                        }
                    }
                    // The key is stored only in its encrypted form under "aiKeyEnc"; apply writes
                    // in the background.
                    editor.putString("aiKeyEnc", encrypted).apply()
                }
                // The model name is stored only when its field is not blank, and independently of
                // the key.
                if (!modelInput.text.isBlank()) {
                    val aiModel = modelInput.text.toString().trim()
                    AppPrefs.sp.edit().putString("aiModel", aiModel.trim()).apply()
                }
                // The key field is always cleared and the title set to "Saved", even when both
                // fields were blank and nothing was written.
                keyInput.setText("")
                panelHost.host.setTitle("Saved")
                Unit
            }
            8 -> {
                // Restores settings from pasted JSON: checks format and version, merges the
                // sections over the parsed base, validates, then hands the result to
                // SettingsStore.
                val input = host as EditText
                val status = argument as TextView
                val palette = (model as WidgetKit).palette
                val text = input.text.toString()
                // In the pair, first is the merged settings or null when rejected, and second is
                // the list of messages for the user.
                val parsed: Pair<Any?, Any?> = run {
                    // Text that does not parse as a JSON object ends the block at once with a
                    // single message.
                    val json = try {
                        JSONObject(text.trim())
                    } catch (e: JSONException) {
                        return@run Pair(null, listOf("This is not valid JSON."))
                    }
                    // The "format" field must equal "oqc.settings" exactly; a missing field reads
                    // as an empty string and is rejected.
                    if (json.optString("format") != "oqc.settings") {
                        Pair(null, listOf("This is not an Odoo Quick Capture settings file."))
                    } else {
                        val version = json.optInt("version", 0)
                        // Only version 1 is accepted. A missing version reads as 0 and, like 2 or
                        // higher, gets the "newer version" message.
                        if (1 <= version && version < 2) {
                            val base = SettingsCodec.parseSettings(json)
                            // The current MIME list and search models are the starting values,
                            // replaced only when the file carries the matching arrays.
                            var allowedMime = FileTypes.allowedMimeTypes
                            var searchModels = ModelSearch.modelNames
                            ModelSearch
                            FileTypes
                            // LinkedHashMap keeps the models in the file's order. A model whose
                            // value is not an object is skipped.
                            val defaults = LinkedHashMap<String, Map<String, String>>()
                            val defaultsJson = json.optJSONObject("defaults")
                            if (defaultsJson != null) {
                                val models = defaultsJson.keys()
                                while (models.hasNext()) {
                                    val modelName = models.next()
                                    val fields = defaultsJson.optJSONObject(modelName)
                                    if (fields != null) {
                                        // Each field name is turned into a pair by
                                        // JsonFieldMapper, and the pairs become that model's map.
                                        defaults[modelName] = fields.keys().asSequence().map(JsonFieldMapper(1, fields)).toMap()
                                    }
                                }
                            }
                            val overrides = LinkedHashMap<String, Set<String>>()
                            val overridesJson = json.optJSONObject("requiredOverrides")
                            if (overridesJson != null) {
                                val models = overridesJson.keys()
                                while (models.hasNext()) {
                                    val modelName = models.next()
                                    overrides[modelName] = SettingsCodec.stringList(overridesJson.optJSONArray(modelName)).toSet()
                                }
                            }
                            val limitsJson = json.optJSONObject("limits")
                            val retentionJson = json.optJSONObject("retention")
                            val searchJson = json.optJSONObject("search")
                            val customJson = json.optJSONArray("customModels")
                            val allowedActions = SettingsCodec.stringList(json.optJSONArray("allowedActions")).toSet()
                            // Missing values take these defaults: 5 MB per attachment, 90 history
                            // days, 14 draft days, a 20000 ms timeout, 30 recents and
                            // autoOpenSingle false.
                            val maxAttachmentMb = SettingsCodec.readInt(5, "maxAttachmentMB", limitsJson)
                            if (limitsJson != null) {
                                val mimeJson = limitsJson.optJSONArray("allowedMime")
                                if (mimeJson != null) {
                                    allowedMime = SettingsCodec.stringList(mimeJson)
                                }
                            }
                            val extraBlocked = SettingsCodec.stringList(limitsJson?.optJSONArray("extraBlockedExt"))
                            val limits = AttachmentLimits(maxAttachmentMb, allowedMime, extraBlocked)
                            val historyDays = SettingsCodec.readInt(90, "historyDays", retentionJson)
                            val draftDays = SettingsCodec.readInt(14, "draftDays", retentionJson)
                            val retention = DateSection(historyDays, draftDays)
                            val timeoutMs = SettingsCodec.readInt(20000, "timeoutMs", json)
                            // companyId is kept only when the JSON value is a number; a string or
                            // a missing value gives null.
                            val companyId = (json.opt("companyId") as? Number)?.toInt()
                            val customEntries = ArrayList<JSONObject>()
                            // A missing customModels array gives zero iterations, and items that
                            // are not objects are skipped.
                            for (index in 0 until (customJson?.length() ?: 0)) {
                                val entry = customJson!!.optJSONObject(index)
                                if (entry != null) {
                                    customEntries.add(entry)
                                }
                            }
                            val customModels = customEntries.map { CustomModels.parse(it) }
                            if (searchJson != null) {
                                val modelsJson = searchJson.optJSONArray("models")
                                if (modelsJson != null) {
                                    searchModels = SettingsCodec.stringList(modelsJson)
                                }
                            }
                            val autoOpenSingle = SettingsCodec.readBoolean(searchJson, "autoOpenSingle", false)
                            val recentsMax = SettingsCodec.readInt(30, "recentsMax", searchJson)
                            // The merged copy replaces these fields of the base settings and keeps
                            // the rest as parsed.
                            val merged = base.copy(
                                defaults = defaults,
                                requiredOverrides = overrides,
                                allowedActions = allowedActions,
                                limits = limits,
                                retention = retention,
                                timeoutMs = timeoutMs,
                                companyId = companyId,
                                customModels = customModels,
                                search = SearchOptions(searchModels, autoOpenSingle, recentsMax)
                            )
                            // Any validation problem rejects the whole file. On success the
                            // sanitized copy is what goes on to the store.
                            val problems = SettingsCodec.validate(merged)
                            if (problems.isEmpty()) {
                                Pair(SettingsCodec.sanitize(merged), emptyList<String>())
                            } else {
                                Pair(null, problems)
                            }
                        } else {
                            Pair(null, listOf("This settings file is from a newer version of the app."))
                        }
                    }
                }
                // A rejected file shows its messages one per line in the error color, and the
                // store is not touched.
                if (parsed.first == null) {
                    status.setText((parsed.second as List<*>).joinToString("\n"))
                    status.setTextColor(palette.error)
                } else {
                    val store = SettingsStore
                    val current = store.current()
                    // The store's reply decides the outcome shown, so a file that passed
                    // validation here can still be refused there.
                    val result = store.update(PendingUpdate(parsed, 11, current))
                    val restored = result.first
                    // result.first tells whether the store accepted the settings. When it did not,
                    // result.second holds the messages to show.
                    status.setText(if (restored) "Settings restored." else (result.second as List<*>).joinToString("\n"))
                    status.setTextColor(if (restored) palette.success else palette.error)
                }
                Unit
            }
            9 -> {
                val account = host as String
                val calendar = argument as CalendarInfo
                val chooser = model as CalendarChooser
                // A calendar with a problem is not saved; the problem text is shown in the danger
                // tone.
                val problem = CalendarCheck.problem(account, calendar.accessLevel, calendar.isOwnedByUser)
                if (problem != null) {
                    chooser.status = Pair(Tone.Danger, problem)
                } else {
                    val calendarId = calendar.id
                    // The choice is stored under "calendarId", and the pending calendar and error
                    // are cleared.
                    AppPrefs.sp.edit().putLong("calendarId", calendarId).apply()
                    chooser.status = Pair(Tone.Success, "New events go to \"" + calendar.displayName + "\".")
                    chooser.pendingCalendar = null
                    chooser.pendingError = null
                }
                // The chooser is rendered in both cases so the new status appears.
                chooser.render()
                Unit
            }
            10 -> {
                // Adds custom record types from pasted JSON, checking each entry against the keys
                // that already exist.
                val input = host as EditText
                val status = argument as TextView
                val panel = model as CustomModelsPanel
                val text = input.text.toString()
                val existing = SettingsStore.current().customModels
                val parsed: Pair<Any?, Any?> = run {
                    val array = try {
                        val trimmed = text.trim()
                        // Text starting with "[" is read as an array; anything else is read as one
                        // object and wrapped in a one-element array.
                        if (trimmed.startsWith("[")) {
                            JSONArray(trimmed)
                        } else {
                            JSONArray().put(JSONObject(trimmed))
                        }
                    } catch (e: JSONException) {
                        val message = e.message
                        return@run Pair(
                            emptyList<CustomModel>(),
                            listOf("This is not valid JSON: " + (if (message != null) message.take(80) else null))
                        )
                    }
                    val added = ArrayList<CustomModel>()
                    val errors = ArrayList<String>()
                    // The key set starts with the existing keys and grows with each accepted
                    // entry, so check also sees duplicates within the same paste.
                    val keys = existing.map { it.key }.toMutableSet()
                    for (i in 0 until array.length()) {
                        val entry = array.optJSONObject(i)
                        if (entry == null) {
                            // Entries are numbered from 1 in messages, so the first item is "Entry
                            // 1".
                            errors.add("Entry " + (i + 1) + " is not an object.")
                        } else {
                            val custom = CustomModels.parse(entry)
                            val problems = CustomModels.check(custom, keys)
                            if (problems.isEmpty()) {
                                added.add(custom)
                                keys.add(custom.key)
                            } else {
                                errors.addAll(problems)
                            }
                        }
                    }
                    Pair(added, errors)
                }
                val errors = parsed.second as List<*>
                val added = parsed.first
                // Errors are shown, but the entries that passed are still saved below.
                if (!errors.isEmpty()) {
                    status.setText(errors.joinToString("\n"))
                    status.setTextColor(panel.kit.palette.error)
                }
                if (!(added as Collection<*>).isEmpty()) {
                    // The panel closes only when the save succeeds and no entry failed; after a
                    // partial paste it stays open with the errors visible.
                    if (panel.saver.save("Added " + (added as List<*>).size + " record type(s)", ApplyAction(24, parsed)) && errors.isEmpty()) {
                        panel.close()
                    }
                } else if (errors.isEmpty()) {
                    // "Nothing to add." appears only when nothing passed and there were no errors,
                    // for example for an empty array.
                    status.setText("Nothing to add.")
                    status.setTextColor(panel.kit.palette.muted)
                }
                Unit
            }
            11 -> {
                val panel = host as DefaultsPanel
                val field = argument as FieldDefault
                val defaults = model as ArrayList<*>
                // Looks up the stored default with the same key; null when there is none, and the
                // listener receives that null.
                val match = defaults.firstOrNull { (it as ModelDefault).key == field.key } as ModelDefault?
                val context = panel.context()
                // The title shows label and value, and DefaultActionListener handles the "Change"
                // and "Remove" items.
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
                // The account email is stored in the prefs before the toast and the close.
                GooglePrefs(context, 1).setAccountEmail(account)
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
                // Loads the section's content into its layout, with a SectionLoader bound to the
                // same view and layout.
                view.load(section.key, layout, SectionLoader(view, layout, null))
                Unit
            }
            16 -> {
                val activity = host as OdooLoginActivity
                val request = argument as LoginRequest
                val baseUrl = request.baseUrl
                val database = model as String
                // The error box is hidden, and a new login request with the database-specific URL
                // replaces the old one before the page loads.
                activity.errorBox.visibility = 8
                val loginUrl = LoginUrls.loginUrl(baseUrl, database)
                activity.login = LoginRequest(baseUrl, loginUrl, request.remember, emptyList())
                activity.web.loadUrl(loginUrl)
                Unit
            }
            17 -> {
                val field = host as InputField
                val query = argument as String
                val searchBox = model as SearchBox
                // Fills the field and both query values with the chosen text, then refreshes the
                // search box.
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
                // A screenshot job starts only when the shot has a bitmap and is flagged.
                if (shot != null) {
                    val bitmap = shot.bitmap
                    if (bitmap != null && shot.flagged) {
                        overlay.screenshotJob = scope.launch(block = ScreenshotJob(overlay, shot, bitmap, null))
                    }
                }
                if (scan == null) {
                    // With no scan result, any running AI job is cancelled. A new one starts only
                    // when there is a shot, AI is enabled and the key is not blank.
                    overlay.aiJob?.cancel(null)
                    if (shot != null && AppPrefs.isAiEnabled && !AppPrefs.apiKey.isBlank()) {
                        overlay.showNotice("ai", "AI is reading the screen…", Theme.current().accent)
                        val reader = overlay.reader
                        overlay.aiJob = scope.launch(block = BackgroundJob(overlay, shot, reader, null, 21))
                    }
                }
                // Nothing captured yet: try again shortly.
                if (shot == null && scan == null) {
                    overlay.handler.postDelayed(OverlayAction(overlay, 3), 600L)
                }
                Unit
            }
            19 -> {
                (host as ActivityListBuilder).requestReschedule(argument as Activity2, model as LocalDate)
                Unit
            }
            20 -> {
                val panel = host as TaskPanel
                val title = argument as String
                val dueText = model as String
                val creator = panel.creator()
                // Runs of control characters and whitespace collapse to one space, so
                // "Buy\tmilk\nnow" becomes "Buy milk now"; the result is then clipped to 1024.
                val cleanTitle = Formats.clip(1024, title.replace(Regex("[\\p{Cntrl}\\s]+"), " "))
                val result: TaskResult
                if (cleanTitle.length == 0) {
                    result = creator.failure(Feedback(TaskErrorKind.OTHER, 4, "Type a title for the task."))
                } else {
                    var due: LocalDate? = null
                    // An empty due text means no due date. Text that does not parse leaves invoke
                    // at once with the format failure, before any API call.
                    val parsedDue = creator.parseDate(dueText)
                    if (parsedDue == null) {
                        if (!dueText.isBlank()) {
                            return creator.failure(Feedback(TaskErrorKind.OTHER, 4, "Use the date format YYYY-MM-DD, or leave it empty."))
                        }
                    } else {
                        due = parsedDue
                    }
                    // Only TaskApiException is turned into a failure result; any other exception
                    // leaves invoke.
                    result = try {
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
                // Same check as kind 9, but the outcome is shown as the panel's note. The poller,
                // when present, runs in both cases.
                val problem = CalendarCheck.problem(account, calendar.accessLevel, calendar.isOwnedByUser)
                if (problem != null) {
                    panel.calendarNote = problem
                    panel.env.poller?.run()
                } else {
                    AppPrefs.sp.edit().putLong("calendarId", calendar.id).apply()
                    panel.calendarNote = "New events go to \"" + calendar.displayName + "\"."
                    panel.pendingCalendar = null
                    panel.env.poller?.run()
                }
                Unit
            }
            22 -> {
                val input = host as EditText
                val text = argument as String
                // Rewrites the typed date in ISO form (LocalDate.toString gives YYYY-MM-DD), or
                // clears the field when it does not parse.
                val date = (model as TaskPanel).creator().parseDate(text)
                val iso = date?.toString()
                input.setText(iso ?: "")
                Unit
            }
            23 -> {
                val titleInput = host as EditText
                val dueInput = argument as EditText
                val panel = model as TaskPanel
                val title = titleInput.text.toString()
                val due = dueInput.text.toString()
                // A blank title is stopped here with a toast; otherwise kind 20 is queued with the
                // raw title and due text.
                if (title.isBlank()) {
                    panel.env.showToast("Type a title for the task.")
                } else {
                    // The drafts are cleared as soon as the task is handed to submit, before its
                    // result is known.
                    panel.submit(ActionRunnable2(panel, title, due, 20))
                    panel.draftTitle = ""
                    panel.draftDue = ""
                }
                Unit
            }
            24 -> {
                val panel = host as CalendarPanel
                val event = argument as CalendarEvent
                val target = model as CalendarTarget
                // The phone copy is removed in the background through BackgroundJob kind 25.
                panel.screen.host.scope().launch(block = BackgroundJob(event, panel, target, null, 25))
                Unit
            }
            25 -> {
                // Passes the draft and activity type to Confirmations.runWithRetry, together with
                // a PendingUpdate and a DispatchLambda built from the same values.
                val controller = host as androidx.emoji2.text.p_2
                val draft = argument as ActivityDraft
                val type = model as ActivityType
                Confirmations.runWithRetry(controller.d_2 as Confirmations, PendingUpdate(draft, 22, type), DispatchLambda(controller, draft, type, 9))
                Unit
            }
            26 -> {
                (host as androidx.emoji2.text.p_2).e(argument as ActivityDraft, model as LocalDate?)
                Unit
            }
            27 -> updatePropValue()
            28 -> snoozeReminder()
            else -> {
                // Calls the selection callback first, then marks exactly the chip whose key equals
                // the selection. With chips "day" and "week" and "week" chosen, "week" shows as
                // selected and "day" does not.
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
