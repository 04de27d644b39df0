/*
 * Bundles many small, unrelated actions into one callable object. Each constructor stores up to
 * four untyped arguments plus an integer kind, and invoke switches on kind, casting the slots back
 * to the types that branch expects. Some branches read from or write to the server: lead searches,
 * record saves, tag lookups, moving agenda items, counting upcoming activities and connecting an
 * account. Others edit views, settings and notification prefs. Several branches only launch a
 * coroutine and return Unit at once, so their real work finishes later. Kinds 2 and 3 sort server
 * errors by the same rule and swallow only a NEEDS_USER outcome.
 */
package app.calls

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import app.util.SetupRows
import app.util.DesignSettings
import app.util.TodayRows

import app.ui.AssistantUi
import app.ui.ChecklistSource
import app.ui.HostActions
import app.ui.Navigator
import app.ui.OdooTask
import app.ui.OnboardingTracker
import app.ui.PageRunner as ConnectionStore
import app.ui.PermissionChecker
import app.ui.RuleEditor
import app.ui.SettingsPage
import app.ui.SuspendAction3
import app.ui.TaskPanel

import app.accounts.ConnectionRegistry
import app.accounts.TaskLambda
import app.agenda.NavigatorImpl
import app.rules.OdooActivityHelper
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarAccessStatus
import app.calendar.ResolutionAction

import app.company.CompanyProfile
import app.company.CompanySelection
import app.company.CompanySignals
import app.company.CompanySupport
import app.action.ActivityPanel
import app.attachment.SharedMessage
import app.data.AccountRecord
import app.odoo.sync.AgendaItem
import app.model.FieldMap
import app.model.MoveResult
import app.model.SearchModels

import app.activity2.DigestNotifier
import app.activity2.NotifySettings
import app.activity2.ActionKind as TodayEntry
import app.activity2.TodayItem
import outbox.ErrorClassifier
import app.odoo.OdooFormats
import app.odoo.ReasonCode
import app.reminder.RecordMover
import app.capture.model.ApiException
import app.rpc.OdooConnection
import app.summary.SummaryBuilder

import com.synoria.capture.ui.MainActivity

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONArray




/**
 * Because the class implements () -> Any?, an instance can be passed anywhere a plain lambda is
 * taken, and calling it runs the branch chosen by kind.
 */
class ActionTask : () -> Any? {
    /**
     * The kind picks the branch in invoke, and each branch reads the four slots below under its
     * own meaning. A slot whose value has the wrong type fails with a ClassCastException only when
     * invoke runs, not when the task is built.
     */
    val kind: Int
    val subject: Any?
    val third: Any?
    val first: Any?
    val second: Any?

    constructor(store: ConnectionStore, label: String, item: TodayItem, onDone: () -> Any?) {
        // Fixes kind 21 and places label, item and onDone in the third, first and second slots,
        // which is exactly how branch 21 reads them back.
        kind = 21
        subject = store
        third = label
        first = item
        second = onDone
    }

    /**
     * General form in which the arguments map one-to-one onto subject, first, second and third.
     */
    constructor(subject: Any?, first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * When the third argument is a String, Kotlin picks this overload as the more specific one, so
     * that String lands in third rather than second; callers must order arguments with that in
     * mind.
     */
    constructor(subject: Any?, first: Any?, third: String, second: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.first = first
        this.third = third
        this.second = second
    }

    /**
     * Fixes kind 3, matching the slot layout that branch 3 casts back.
     */
    constructor(tagName: String, models: SearchModels, model: String, ids: List<*>) {
        kind = 3
        third = tagName
        subject = models
        first = model
        second = ids
    }

    /**
     * Kind 18 (saving a quick reply) and the reply-sending branch (any kind not listed) stand in
     * ReplyActions, the launches of SuspendAction3 bodies (8, 9, 10) in ActionTask5; an unlisted kind
     * does nothing here.
     */
    override fun invoke(): Any? { return when (kind) {
        // If a cached result exists, it is shown first as a provisional answer. The fresh load
        // always runs afterwards and replaces it in results.
        0 -> {
            val item = subject as ChatItem
            val state = first as CallState
            val tracker = second as CallStateTracker
            val key = third as String
            val cached = item.cachedSource
            // Any failure loading or casting the cached value is swallowed by runCatching. The
            // cached result is published only if it is complete, its state is still the active
            // one, and no result is stored yet for that state id.
            if (cached != null) {
                val previous = runCatching { cached.load(key) as LookupResult }.getOrNull()
                if (previous != null && previous.isComplete() && item.activeStateId == state.id) {
                    val missing = synchronized(item.lock) { item.results[state.id] == null }
                    if (missing) item.publish(state, tracker, previous)
                }
            }
            // A failure here is not caught and propagates out of invoke. The result is stored
            // under the item lock, but it is published only while this state is still active.
            val fresh = item.source.load(key) as LookupResult
            synchronized(item.lock) { item.results[state.id] = fresh }
            if (item.activeStateId == state.id) item.publish(state, tracker, fresh)
            Unit
        }
        1 -> {
            val controller = subject as CaptureController
            val domain = first as JSONArray
            val section = second as CaptureSection
            val allowed = third as Set<String>
            val client = controller.client as RecordClient
            // Keeps read fields the caller may see, plus "id" when it is listed. For example,
            // readFields [name, id, secret] with allowed {name} gives [name, id].
            val cols = ArrayList<String>()
            for (col in section.readFields) if (col in allowed || col == "id") cols.add(col)
            // Returns at most 10 leads, newest write first with id as a tie breaker. If write_date
            // is not readable, no order is sent at all.
            client.searchRead("crm.lead", domain, cols, 10, if ("write_date" in allowed) "write_date desc, id desc" else null)
        }
        2 -> {
            val controller = subject as CaptureController
            val section = first as CaptureSection
            val key = second as PhoneKey
            val text = third as String
            var saved: List<*> = emptyList<Any?>()
            // A null set of allowed fields skips every write, and the branch returns the empty
            // list.
            val leadAllowed = controller.allowedFields(section.kind.model)
            if (leadAllowed != null) {
                val allowed = section.writeFields.filter { it in leadAllowed }
                val isLeadOrContact = section.kind == ResultKind.LEAD || section.kind == ResultKind.CONTACT
                val reminderWrites = if (isLeadOrContact) (controller.reminderFields as List<String>).filter { it in leadAllowed } else emptyList<String>()
                // When the combined write succeeds, invoke returns its result directly, so the
                // plain save below is skipped.
                if (allowed.isNotEmpty() || reminderWrites.isNotEmpty()) {
                    // Try the record together with its reminder; only a NEEDS_USER failure
                    // falls back to saving the record alone.
                    if (reminderWrites.isNotEmpty()) {
                        try {
                            return controller.save(section, key, text, leadAllowed, allowed + reminderWrites, true)
                        } catch (e: ApiException) {
                            // Retryable errors map to RETRY_LATER and a LOCKED code maps to
                            // NEEDS_LOGIN. Any other code goes to the classifier, and only a
                            // NEEDS_USER result is swallowed.
                            val reason = when {
                                e.retryable -> ReasonCode.RETRY_LATER
                                e.code == "LOCKED" -> ReasonCode.NEEDS_LOGIN
                                else -> ErrorClassifier.classifyCode(e.code)
                            }
                            if (reason != ReasonCode.NEEDS_USER) throw e
                        }
                    }
                    // If there are reminder fields but no plain fields, a swallowed failure leaves
                    // saved empty.
                    if (allowed.isNotEmpty()) {
                        saved = controller.save(section, key, text, leadAllowed, allowed, false)
                    }
                }
            }
            saved
        }
        // Returns a pair of the "tags:" query text and the read result. On a swallowed NEEDS_USER
        // error, the second value stays null.
        3 -> {
            val tagName = third as String
            val models = subject as SearchModels
            val model = first as String
            val ids = second as List<*>
            val tq = "tags:$tagName"
            var tagId: Any? = null
            try {
                tagId = models.client.read(model, ids, listOf("name"))
            } catch (e: ApiException) {
                val reason = when {
                    e.retryable -> ReasonCode.RETRY_LATER
                    e.code == "LOCKED" -> ReasonCode.NEEDS_LOGIN
                    else -> ErrorClassifier.classifyCode(e.code)
                }
                if (reason != ReasonCode.NEEDS_USER) throw e
            }
            Pair(tq, tagId)
        }
        4 -> {
            val helper = subject as OdooActivityHelper
            val item = first as AgendaItem
            val day = second as LocalDate
            val zone = third as ZoneId
            val registry = helper.connections as ConnectionRegistry
            val accountId = item.accountId
            val recordId = item.recordId
            val mover = RecordMover(registry.connectionFor(accountId) as OdooConnection)
            // The label format is fixed to English, so the fifth of March always reads "5 Mar",
            // whatever the device locale.
            val dayLabel = day.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
            when (item.model) {
                "mail.activity" -> {
                    mover.moveActivity(recordId, day)
                    MoveResult(true, "Moved to $dayLabel")
                }
                "project.task" -> {
                    // Example: at UTC+2, a task at 14:30 local moves to 14:30 on the new day,
                    // which is 12:30 UTC. An untimed task moves to 09:00 local, which is 07:00
                    // UTC.
                    val time = item.time
                    // Keep the task's own time of day; all-day or untimed tasks go to 9:00.
                    val stamp = LocalDateTime.of(
                        day,
                        if (time != null && !time.allDay) time.instant.atZone(zone).toLocalTime() else LocalTime.of(9, 0)
                    ).atZone(zone).withZoneSameInstant(ZoneOffset.UTC).format(OdooFormats.SERVER_DATETIME)
                    mover.moveTask(recordId, day, stamp)
                    MoveResult(true, "Task moved to $dayLabel")
                }
                else -> MoveResult(false, "This cannot be moved here. Open it in Odoo.")
            }
        }
        // Exactly one half of the returned pair is non-null in the error case: the first holds the
        // connection on success, the second the described error on failure.
        5 -> {
            val page = subject as NavigatorImpl
            val accounts = first as Map<String, AccountRecord>
            val key = third as String
            val credential = second as String
            try {
                val helper = page.helper as OdooActivityHelper
                // getValue throws when the key is missing; the catch below turns that into an
                // error pair. A null address is passed on as an empty string.
                val address = accounts.getValue(key).address
                Pair(helper.connect(address ?: "", credential), null)
            } catch (e: Exception) {
                Pair(null, NavigatorImpl.describeError(e))
            }
        }
        // A null field map returns -1 without any query. Otherwise the result is the server's
        // count of the current user's activities on this model due from day D through D+7, both
        // ends inclusive, which is eight days.
        6 -> {
            val activityFields = subject as FieldMap?
            val summary = first as SummaryBuilder
            val source = second as FieldMap
            val day = third as LocalDate
            if (activityFields == null) -1 else {
                val parts = arrayListOf(
                    OdooFormats.domain(
                        OdooFormats.term(activityFields.field("resModel") ?: "res_model", "=", source.model),
                        OdooFormats.term(activityFields.field("deadline") ?: "date_deadline", ">=", day.toString()),
                        OdooFormats.term(activityFields.field("deadline") ?: "date_deadline", "<=", day.plusDays(7L).toString()),
                        OdooFormats.term(activityFields.field("user") ?: "user_id", "=", summary.userId)
                    )
                )
                // Copies each entry of the built domain into one flat JSONArray, the form
                // searchCount is given.
                val domain = JSONArray()
                for (part in parts) {
                    for (i in 0 until part.length()) domain.put(part.get(i))
                }
                summary.client.searchCount(activityFields.model, domain)
            }
        }
        7 -> {
            val tagInput = subject as EditText
            val domainInput = first as EditText
            val store = second as ConnectionStore
            // Splits on commas and spaces, trims, lowercases and drops empty pieces, so "Foo,
            // ,BAR" becomes [foo, bar].
            val tags = tagInput.text.toString().split(',', ' ').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            // Domains are treated the same way, and leading dots are also stripped, so ".A.B"
            // becomes "a.b".
            val dms = domainInput.text.toString().split(',', ' ').map { it.trim().lowercase().trimStart('.') }.filter { it.isNotEmpty() }
            // The third slot is passed through unchanged.
            store.save("Saved", DiagnosticsLog(tags, dms, third, 2))
            Unit
        }
        11 -> {
            val action = subject as ResolutionAction
            val panel = first as TaskPanel
            val status = second as CalendarAccessStatus
            val context = third as Context
            when (action) {
                // Clears any earlier error and shows the pick hint, then reruns the poller if
                // there is one.
                ResolutionAction.PICK_CALENDAR -> { panel.calendarError = null; panel.calendarNote = "Pick one of the calendars below."; panel.env.poller?.run() }
                ResolutionAction.MAKE_VISIBLE -> {
                    val calId = status.calendar?.id
                    // The coroutine launches only when the status names a calendar; with no id,
                    // nothing happens.
                    if (calId != null) panel.env.host.scope().launch(block = TaskLambda(panel, calId, context, null, 23))
                }
                // The check runs with OPEN_CALENDAR_APP, while the error hint shown on failure is
                // still the one for USE_CALENDAR_APP.
                ResolutionAction.USE_CALENDAR_APP -> if (!CalendarAccessChecker.resolveStatus(context, ResolutionAction.OPEN_CALENDAR_APP)) {
                    panel.calendarError = CalendarAccessChecker.fixHint(action); panel.env.poller?.run()
                }
                else -> if (!CalendarAccessChecker.resolveStatus(context, action)) {
                    // A false result sets the fix hint for this action and reruns the poller, so
                    // the panel shows the error.
                    panel.calendarError = CalendarAccessChecker.fixHint(action); panel.env.poller?.run()
                }
            }
            Unit
        }
        12 -> {
            val editor = subject as RuleEditor
            val row = first as Pair<*, *>
            val container = second as LinearLayout
            val rowView = third as LinearLayout
            // Removes the row from the model and the view together, so the rows list and the
            // displayed views stay matched.
            editor.rows.remove(row)
            container.removeView(rowView)
            Unit
        }
        13 -> {
            val editor = subject as RuleEditor
            val context = first as Context
            val container = second as LinearLayout
            val rowView = third as LinearLayout
            // Built before anything else and handed to the loading task, which receives it
            // together with the container.
            val onLoaded = DiagnosticsLog(context, editor, rowView, 12)
            container.removeAllViews()
            val note = AssistantUi.createTextDefaultColor(context, "Loading the fields from Odoo ...", 12f, DesignSettings.current().secondaryTextColor)
            AssistantUi.setMargins(note, context, 6)
            container.addView(note)
            // With no record types chosen, "lead" is the default. If the helper maps the type to
            // no model, the note changes and no load is launched.
            val model = OdooActivityHelper.odooModel(editor.recordTypes.firstOrNull() ?: "lead")
            if (model == null) note.text = "Choose a record type first."
            else editor.host.scope().launch(block = OdooTask(container, context, editor, model, onLoaded, null, 6))
            Unit
        }
        14 -> {
            val settings = subject as SettingsPage
            val checklist = first as ChecklistSource
            val permissions = second as PermissionChecker
            val tracker = third as OnboardingTracker
            SetupRows.runSetupAction(settings.host, checklist.key, permissions, tracker)
            settings.refreshList()
            // After the immediate refresh, two delayed ViewFactory2 runnables are posted, at 900
            // ms and 2500 ms.
            longArrayOf(900L, 2500L).forEach { delay -> settings.guideHolder.postDelayed(ViewFactory2(16, settings), delay) }
            Unit
        }
        15 -> {
            val message = subject as SharedMessage
            val label = first as TextView
            val profile = second as CompanyProfile
            val selection = third as CompanySelection
            val text = message.text
            // Matches any run of local-part characters, an @, then host characters, so a bare
            // "name@host" also counts. Every match in the message goes to the company summary,
            // along with the full text.
            val emails = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+").findAll(message.text).map { it.value }.toList()
            label.text = CompanySupport.describe(profile, selection, CompanySignals("", "WhatsApp", "", emails, text, 0, "")).summary
            Unit
        }
        16 -> {
            val settings = subject as NotifySettings
            val context = first as Context
            val navigator = second as Navigator
            val actions = third as HostActions
            val editor = settings.prefs
            // Both flags are set before the permission check, so the question counts as asked even
            // if the user refuses.
            editor.putBoolean("n_digest_asked", true); editor.putBoolean("n_morning", true)
            val allowed = DigestNotifier.canNotify(context)
            // Without permission, the system prompt is requested only when the context is a
            // MainActivity. The title tells the user to accept it.
            if (!allowed) {
                (context as? MainActivity)?.requestNotifications()
                navigator.setTitle("Allow notifications when Android asks.")
            }
            // Scheduling happens either way. The confirmation title replaces the prompt only when
            // notifications were already allowed.
            DigestNotifier.schedule(context)
            if (allowed) navigator.setTitle("Morning summary is on. Change it in Settings > Helpers > Smart helpers.")
            actions()
            Unit
        }
        17 -> {
            val panel = subject as ActivityPanel
            // Returns at once; kind 16 of SuspendAction3 does the work on the screen's scope.
            panel.host.screen.scope.launch(block = SuspendAction3(panel, first, second, third, null, 16))
            Unit
        }
        // Kinds 19 and 20 only delegate the row rendering and the action buttons.
        19 -> {
            (subject as ConnectionStore).renderItem(first as TodayItem, second as TodayEntry, third as LinearLayout)
            Unit
        }
        20 -> {
            TodayRows.addActions(subject as Navigator, first as TodayItem, second as ConnectionStore, third as LinearLayout)
            Unit
        }
        // Launches kind 17 of SuspendAction3 on the host's scope and returns without waiting.
        21 -> {
            val store = subject as ConnectionStore
            val label = third as String
            val item = first as TodayItem
            val onDone = second as () -> Any?
            (store.host as Navigator).scope().launch(block = SuspendAction3(store, label, item, onDone, null, 17))
            Unit
        }
        22 -> {
            val step = subject as () -> Any?
            val done = first as MutableList<String>
            val name = third as String
            val failures = second as MutableList<String>
            // A name goes into done only after step returns, so each step lands in exactly one
            // list. Only Exception is caught; Errors propagate. A failure is recorded as "name: "
            // plus the ApiException detail, or else the class name, such as "save: IOException".
            try { step(); done.add(name) }
            catch (e: Exception) { failures.add("$name: ${(e as? ApiException)?.detail ?: e.javaClass.simpleName}") }
            Unit
        }
        else -> Unit
    } }

    /** Runs the task ([invoke]); the undo banner's cancel. */
    fun execute(): Any? = invoke()
}
