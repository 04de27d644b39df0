@file:Suppress("UNCHECKED_CAST")

import android.content.Context
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.actions.BackgroundJob
import app.actions.CaptureTasks
import app.dispatch.OdooSyncHelper.Companion.errorMessage
import app.actions.LookupTasks
import app.actions.SaveOutcome
import app.actions.SaveStatus
import app.agenda.AgendaController
import app.agenda.DateSource
import app.agenda.MarkDoneTask
import app.agenda.RescheduleTask
import app.cache.RuleCache
import app.capture.model.ApiException
import app.capture.model.AuthMode
import app.capture.model.SessionManager as ClientHolder
import app.capture.model.ConnectionConfig
import app.capture.model.OdooErrors as ErrorTexts
import app.capture.model.FormTarget
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.capture.model.CapturePlan as SaveRequest
import app.capture.model.SaveSteps
import app.draft.CaptureDraft
import app.form.FieldSpec
import app.form.FormSession
import storage.StoreCallbacks as MainState
import app.nav.NavEntries
import app.nav.NavEntry
import app.odoo.sync2.OdooAdapter as PrefsStore
import app.rules.CallingDefaults
import app.rules.CaptureInput
import app.rules.Company
import app.rules.ConfigDefaults
import app.rules.ContactReviewer
import app.rules.FieldInfo
import app.rules.Notice
import app.rules.PhoneParser
import app.rules.ResolvedFollowUp
import app.rules.ResolvedTags
import app.rules.ResolvedValue
import app.rules.RuleCapture
import app.rules.RuleFormatters
import app.rules.RuleRef
import app.rules.SmartPrefs
import app.rules.SmartRules
import app.rules.TagItem
import app.odoo.sync.AgendaItem
import app.session.Session
import app.form.PrefStore as SecurePrefs
import app.form.AppSettings as StoreEvents
import outbox.HistoryStore as CipherBox
import outbox.ErrorClassifier
import app.support.OdooFormats
import outbox.ErrorKind as RetryAction
import app.ui.ActivityEvent
import app.ui.AgendaCallbacks
import app.ui.DoneCallback
import app.ui.FormScreen
import app.ui.FormViewModel
import app.ui.LabelSource
import app.ui.NumberField
import app.ui.RescheduleCallback
import app.util.DateParser
import app.util.SmartPrefsFactory
import com.synoria.capture.service.OverlayService
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The roles of OdooSyncHelper that no caller uses yet, moved here verbatim (addIssue is back in
 * OdooSyncHelper): the library callbacks it implemented (menu presenter and toolbar callbacks,
 * fragment view check, transport clock and context replay, a count-down latch), the agenda item
 * callbacks, the rule form's review and value callbacks, and the rule record builder with its value
 * conversion. They stay here: the library interfaces they implement (x2.a_2, f.z_2, f.l_2, g.b1_2,
 * h2.g_2, h2.f_2, h2.d, app.ui.AgendaCallbacks) and the classes they use (app.agenda.AgendaController,
 * FormBridge, app.cache.RuleCache, app.rules.RuleFormatters, ResolvedValue) exist nowhere. [kind]
 * tells which role an instance plays and [target] holds its object.
 */
class OdooSyncHelper2 : c1.b_2, androidx.lifecycle.y_2, x0.b_2, x2.a_2, f.z_2, g.b1_2, f.l_2, AgendaCallbacks,
    h2.g_2, h2.f_2, h2.d, DateSource {

    val kind: Int
    var target: Any? = null

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(kind: Int, unused: Boolean) {
        this.kind = kind
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 22 waits on a single latch that l, m and onFailure count down; every other kind
        // gets a map.
        target = when (kind) {
            22 -> CountDownLatch(1)
            else -> ConcurrentHashMap<Any, Any>()
        }
    }

    constructor(view: TextView) {
        kind = 19
        target = g0.g_2(view)
    }

    override fun a(): ReviewSummary {
        val bridge = target as FormBridge
        val session = (bridge.viewModel as FormViewModel).currentSession()
        val sections: Set<String> = if (session != null) {
            // Only groups with at least one visible field are reviewed.
            session.data.groups.filterValues { fields -> fields.any { !it.hidden } }.keys
        } else {
            emptySet()
        }
        val reviewer = bridge.reviewer as ContactReviewer
        val phone = (bridge.phone as NumberField).input.currentText()
        val label = (bridge.label as LabelSource).value() as String
        val labels = sections.associateWith { if (session != null) session.labelOf(it) else it }
        return reviewer.review(phone, label, sections, labels)
    }

    override fun b(menu: f.n_2, allMenusAreClosing: Boolean) {
        if (menu is f.g0_2) {
            menu.z.k().c(false)
        }
        val callback = (target as g.k_2).f
        callback?.b(menu, allMenusAreClosing)
    }

    override fun c(values: Map<*, *>) {
        val viewModel = (target as FormBridge).viewModel as FormViewModel
        val session = viewModel.currentSession() ?: return
        val data = session.data
        for ((rawKey, rawValue) in values) {
            val key = rawKey as String
            val spec = data.specs[key] as FieldSpec? ?: continue
            // Numbers are passed on as text; keys without a spec and values that cannot be
            // converted are skipped.
            val value = if (rawValue is Number) rawValue.toString() else rawValue
            val converted = FormSession.convert(spec, value) ?: continue
            data.put(converted, key)
            session.markDirty(key)
        }
        // The view is refreshed once after all values are applied.
        viewModel.refresh()
    }

    override fun onDone(item: AgendaItem, callback: DoneCallback) {
        val task = MarkDoneTask(item, 0)
        val controller = target as AgendaController
        // Marking done runs on the controller's executor, not on the calling thread.
        controller.executor.execute(BackgroundJob(task, controller, callback, 20))
    }

    override fun onOpenDetails(item: AgendaItem) {
        val navigator = (target as AgendaController).navigator
        navigator.openDetails(item.companyId, item.recordId, item.recordModel, item.title)
    }

    override fun onClaim(item: AgendaItem) {
        val user = Session.state.users.current()
        // Nothing happens when there is no current user or it has no login.
        if (user != null) {
            val login = user.login
            if (login != null) {
                (target as AgendaController).claim(login)
            }
        }
    }

    override fun onReschedule(item: AgendaItem, day: LocalDate, callback: RescheduleCallback) {
        val task = RescheduleTask(item, day, 0)
        val controller = target as AgendaController
        controller.executor.execute(BackgroundJob(task, controller, callback, 20))
    }

    override fun get(): Any {
        val wallClock = androidx.emoji2.text.c_2(9)
        val uptimeClock = androidx.emoji2.text.c_2(8)
        val schemaManager = (target as PrefsStore).get() as b1.l_2
        return b1.i_2(wallClock, uptimeClock, b1.a_2.f, schemaManager)
    }

    override fun onFollow(item: AgendaItem) {
        val user = Session.state.users.current()
        if (user != null) {
            val login = user.login
            if (login != null) {
                (target as AgendaController).follow(login)
            }
        }
    }

    override fun i(value: Int) {}

    override fun j(): Any? {
        val replayer = target as EventReplayer
        val database = (replayer.store as b1.i_2).a()
        // The read runs in a transaction that ends before any scheduling, so the database is not
        // held while contexts are scheduled.
        database.beginTransaction()
        val contexts: List<*>
        try {
            contexts = b1.i_2.f(
                database.rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                    arrayOf<String>(),
                ),
                b1.f_2.b,
            ) as List<*>
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        for (context in contexts) {
            (replayer.scheduler as SaveDispatcher).schedule(context as v0.b_2, 1, false)
        }
        return null
    }

    override fun today(): LocalDate {
        return LocalDate.now()
    }

    override fun l() {
        (target as CountDownLatch).countDown()
    }

    override fun m(result: Any?) {
        when (kind) {
            // For kind 22 the result is ignored and only the wait is released.
            22 -> (target as CountDownLatch).countDown()
            else -> (target as i3.h_2).e(result)
        }
    }

    override fun n(): String {
        return ((target as FormBridge).formTarget as FormTarget).model
    }

    override fun o(menu: f.n_2, item: MenuItem): Boolean {
        return false
    }

    override fun onFailure(e: Exception) {
        (target as CountDownLatch).countDown()
    }

    override fun p(): Boolean {
        return ((target as FormBridge).reviewer as ContactReviewer).helper.loadPrefs().qualityChecks
    }

    override fun onOpen(item: AgendaItem) {
        val navigator = (target as AgendaController).navigator
        val resId = item.recordId
        // Activities are opened through an event instead of as a record.
        if (item.model == "mail.activity") {
            navigator.post(ActivityEvent(item.id, resId, 12, null))
            return
        }
        navigator.openRecord(item.companyId, resId, item.recordModel, item.title)
    }

    override fun r(menu: f.n_2): Boolean {
        val presenter = target as g.k_2
        // The presenter's own menu is not passed on to the callback.
        if (menu == presenter.d) {
            return false
        }
        val callback = presenter.f
        if (callback != null) {
            return callback.r(menu)
        }
        return false
    }

    override fun s(menu: f.n_2) {
        val toolbar = target as Toolbar
        val presenter = toolbar.b.u
        // When the presenter handles the menu, the menu providers are not notified.
        if (presenter != null && presenter.h()) {
            return
        }
        for (provider in toolbar.H.d as CopyOnWriteArrayList<androidx.fragment.app.u_2>) {
            provider.a.s()
        }
    }

    override fun onOpenInOdoo(item: AgendaItem) {
        val controller = target as AgendaController
        // Only a failed open shows a message; success is silent.
        if (!Session.opener().openInOdoo(item.companyId, item.recordId, item.recordModel)) {
            controller.navigator.showMessage("Could not open this in Odoo.")
        }
    }

    override fun u(value: Int) {}

    override fun v(value: Any?) {
        val owner = value as androidx.lifecycle.r_2?
        val fragment = target as androidx.fragment.app.j_2
        if (owner != null && fragment.X) {
            throw IllegalStateException(
                "Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView()."
            )
        }
    }

    override fun values(): Map<*, *> {
        val bridge = target as FormBridge
        val session = (bridge.viewModel as FormViewModel).currentSession() ?: return emptyMap<Any, Any>()
        val data = session.data
        val shownValues = LinkedHashMap<String, Any?>()
        for (key in ConfigDefaults.fieldsFor((bridge.formTarget as FormTarget).model)) {
            // Only fields currently shown are returned, in the order fieldsFor lists them.
            if (bridge.isShown(key)) {
                val spec = data.specs[key] as FieldSpec?
                val current = data.valueOf(key)
                val shown: Any? = if (current is IdNameRecord) {
                    current.name
                } else if (spec?.type == "boolean") {
                    // Booleans are true only for an actual true; null and other values give false.
                    current == true
                } else if (current != null) {
                    current.toString()
                } else {
                    ""
                }
                shownValues[key] = shown
            }
        }
        return shownValues
    }

    override fun onOpenRecord(item: AgendaItem) {
        val navigator = (target as AgendaController).navigator
        navigator.openRecord(item.companyId, item.recordId, item.recordModel, item.title)
    }

    fun openManualCapture() {
        (target as OverlayService).panelOrNew()
            .show(CaptureDraft("", null, null, System.currentTimeMillis(), "Manual", false, "lead", null, 128), null)
    }

    /** Converts a rule's raw value into what Odoo expects for [field], adding to [problems] when it cannot. */
    @Throws(JSONException::class)
    fun convertValue(field: FieldInfo, raw: Any, me: IdNameRecord, today: LocalDate, problems: ArrayList<String>): Any? {
        val choices = field.selection
        val type = field.type
        val relation = field.relation
        return when (type) {
            "selection" -> {
                val text = raw.toString().trim()
                // Underscores and hyphens become spaces, so "very_high" and "very-high" both
                // become "very high".
                val wanted = Regex("[_-]+").replace(text.lowercase(Locale.ROOT), " ")
                val picked: String?
                if (text.length != 0) {
                    // Order: exact stored key, then exact label, then synonyms by exact label,
                    // label prefix and whole word; the first hit stops the search.
                    var match = choices.firstOrNull { it.first == text }
                    if (match == null) {
                        match = choices.firstOrNull { it.second.lowercase(Locale.ROOT) == wanted }
                    }
                    // Common priority words also match their usual synonyms.
                    val synonyms = when (wanted) {
                        "very high" -> listOf("very high", "urgent", "highest")
                        "medium" -> listOf("medium", "normal")
                        "normal" -> listOf("normal", "medium")
                        "urgent" -> listOf("urgent", "very high", "highest")
                        else -> listOf(wanted)
                    }
                    for (synonym in synonyms) {
                        // Stops as soon as an earlier step matched, so synonyms never override an
                        // exact key or label.
                        if (match != null) {
                            break
                        }
                        match = choices.firstOrNull { it.second.lowercase(Locale.ROOT) == synonym }
                            ?: choices.firstOrNull { it.second.lowercase(Locale.ROOT).startsWith("$synonym ") }
                            ?: choices.firstOrNull {
                                val word = Regex("(^|\\s)" + Regex.escape(synonym) + "(\\s|$)")
                                word.containsMatchIn(it.second.lowercase(Locale.ROOT)) &&
                                    (synonym != "high" || !it.second.lowercase(Locale.ROOT).contains("very high"))
                            }
                    }
                    picked = match?.first
                } else {
                    picked = null
                }
                if (picked == null) {
                    val options = choices.joinToString(", ", transform = RuleFormatters(6))
                    problems.add("\"$raw\" is not one of the choices ($options)")
                    null
                } else {
                    picked
                }
            }
            "monetary", "float", "integer" -> {
                // Commas are removed before parsing, so "1,250.5" becomes 1250.5.
                val number = raw.toString().replace(",", "").trim().toDoubleOrNull()
                if (number != null && Math.abs(number) <= Double.MAX_VALUE) {
                    // Integer fields truncate toward zero: 3.9 becomes 3.
                    if (type == "integer") number.toInt() else number
                } else {
                    problems.add("\"$raw\" is not a number")
                    null
                }
            }
            "char", "html", "text" -> {
                if (raw is List<*>) raw.joinToString(", ") else raw.toString()
            }
            "date" -> {
                val day = DateParser.parse(raw.toString(), today)
                if (day != null) {
                    OdooFormats.dateFormat.format(day)
                } else {
                    problems.add("\"$raw\" is not a date (use YYYY-MM-DD, today, tomorrow or +3)")
                    null
                }
            }
            "boolean" -> {
                val word = raw.toString().trim().lowercase(Locale.ROOT)
                // Matches actual Booleans or the words true/yes/1/on and false/no/0/off, in any
                // case and with surrounding spaces.
                if (raw == true || word in setOf("true", "yes", "1", "on")) {
                    true
                } else if (raw == false || word in setOf("false", "no", "0", "off")) {
                    false
                } else {
                    problems.add("\"$raw\" is not yes / no")
                    null
                }
            }
            "many2one" -> resolveRecord(
                me,
                this,
                problems,
                field,
                relation ?: "",
                (if (raw is List<*>) raw.first() else raw).toString(),
            )
            "many2many" -> {
                val names = if (raw is List<*>) {
                    raw.map { it.toString() }
                } else {
                    raw.toString().split(',').map { it.trim() }.filter { it.length > 0 }
                }
                val records = ArrayList<IdNameRecord>()
                for (name in names) {
                    val record = resolveRecord(me, this, problems, field, relation ?: "", name)
                    // Duplicate names, or names that resolve to the same record, are added once.
                    if (record != null && records.none { it.id == record.id }) {
                        records.add(record)
                    }
                }
                // Null when no name resolved, so the field is left unset instead of cleared.
                if (records.isEmpty()) null else records
            }
            "datetime" -> {
                // Dates given for a datetime field are set to 9:00.
                val day = DateParser.parse(raw.toString(), today)
                if (day != null) {
                    LocalDateTime.of(day, LocalTime.of(9, 0))
                } else {
                    problems.add("\"$raw\" is not a date (use YYYY-MM-DD, today, tomorrow or +3)")
                    null
                }
            }
            else -> {
                problems.add("fields of type $type cannot be set by a rule")
                null
            }
        }
    }

    companion object {
        /** Resolves the values, tags and follow-up that the matching rules ask for against the Odoo model. */
        @JvmStatic
        fun buildRecord(
            helper: OdooSyncHelper2,
            rules: ArrayList<*>,
            input: CaptureInput,
            model: String,
            typeLabel: String,
            cache: RuleCache,
            date: LocalDate,
        ): RuleCapture {
            val lookup = helper.target as OdooLookup
            val memo = cache.entries
            val run = SmartRules.apply(rules, input)
            val notes = run.notes
            val tagRules = run.tagRules
            val followUp = run.followUp
            val values = run.values
            val tags = run.tags
            val matched = run.matched
            // No matching rule leaves the trace and notes only; a match with nothing to set stops
            // just below without reading the model.
            if (matched.isEmpty()) {
                return RuleCapture(emptyList<Any>(), emptyMap<Any, Any>(), null, null, notes, run.trace, emptyList<Any>())
            }
            val issues = ArrayList<Notice>()
            if (values.isEmpty() && tags.isEmpty() && followUp == null) {
                return RuleCapture(matched, emptyMap<Any, Any>(), null, null, notes, run.trace, issues)
            }
            val fields: Map<String, FieldInfo>
            try {
                val metaKey = "meta|$model"
                fields = memo.getOrPut(metaKey) { lookup.fieldsOf(model) } as Map<String, FieldInfo>
            } catch (e: Exception) {
                // Removing the key keeps a failed read from being reused; the next capture asks
                // Odoo again.
                memo.remove("meta|$model")
                addIssue(issues, null, "could not read the $typeLabel fields from Odoo (${errorMessage(e)}), so no field was set.")
                return RuleCapture(matched, emptyMap<Any, Any>(), null, null, notes, run.trace, issues)
            }
            val me: IdNameRecord = try {
                getOrCompute(cache, "me", CaptureTasks(6, helper)) as IdNameRecord
            } catch (e: Exception) {
                // When the current user cannot be read, "me" resolves to a record with id 0 and an
                // empty name.
                IdNameRecord(0, "")
            }
            val resolved = LinkedHashMap<String, ResolvedValue>()
            for ((key, value) in values) {
                val rule = run.valueRules.getValue(key)
                val field = fields[key]
                if (field == null) {
                    addIssue(issues, rule, "could not set \"$key\": your Odoo has no such $typeLabel field.")
                    continue
                }
                val label = field.label
                if (field.readOnly) {
                    addIssue(issues, rule, "could not set $label: the field is read-only.")
                    continue
                }
                // The key holds the raw value but not the date, so within one cache a relative
                // date such as "+3" reuses the first conversion, including its problems.
                val valueKey = "val|$model|$key|$value"
                // The problems are cached along with the result, so a later capture with the same
                // value reports the same messages without converting again.
                val outcome = memo.getOrPut(valueKey) {
                    val problems = ArrayList<String>()
                    val converted = try {
                        helper.convertValue(field, value, me, date, problems)
                    } catch (e: Exception) {
                        problems.add(errorMessage(e))
                        null
                    }
                    Pair(converted, problems.toList())
                } as Pair<Any?, List<String>>
                for (problem in outcome.second) {
                    addIssue(issues, rule, "could not set $label: $problem.")
                }
                val converted = outcome.first
                if (converted != null) {
                    val ruleId = rule.id
                    val display = if (converted is List<*>) {
                        converted.joinToString(", ", transform = RuleFormatters(7))
                    } else if (converted is IdNameRecord) {
                        converted.name
                    } else if (converted is Boolean) {
                        if (converted) "Yes" else "No"
                    } else if (converted is LocalDateTime) {
                        OdooFormats.dateFormat.format(converted)
                    } else if (field.type == "selection") {
                        field.selection.firstOrNull { it.first == converted.toString() }?.second ?: converted.toString()
                    } else {
                        converted.toString()
                    }
                    resolved[key] = ResolvedValue(converted, ruleId, label, display)
                }
            }
            val resolvedTags: ResolvedTags?
            if (tags.isNotEmpty()) {
                // The first many2many field among these names is used; a model with none of them
                // gets an issue for every tag.
                val tagField = listOf("tag_ids", "category_id", "categ_ids").firstOrNull { fields[it]?.type == "many2many" }
                if (tagField == null) {
                    for (tag in tags) {
                        addIssue(
                            issues,
                            tagRules[tag.lowercase(Locale.ROOT)],
                            "could not add the tag \"$tag\": $typeLabel has no tags in your Odoo.",
                        )
                    }
                    resolvedTags = null
                } else {
                    val found = ArrayList<TagItem>()
                    for (tag in tags) {
                        val rule = tagRules[tag.lowercase(Locale.ROOT)]
                        val relation = fields.getValue(tagField).relation
                        val lookedUp = getOrCompute(
                            cache,
                            "tag|" + relation + "|" + tag.lowercase(Locale.ROOT),
                            LookupTasks(helper, fields, tagField, tag, 5),
                        ) as Pair<Any?, Any?>
                        val error = lookedUp.second
                        if (error != null) {
                            addIssue(issues, rule, "could not add the tag \"$tag\": $error")
                        } else {
                            val record = lookedUp.first
                            if (record != null) {
                                found.add(TagItem(rule?.id ?: "", record as IdNameRecord))
                            } else {
                                addIssue(
                                    issues,
                                    rule,
                                    "could not add the tag \"$tag\": it does not exist in Odoo (tags are never created automatically).",
                                )
                            }
                        }
                    }
                    // Only found tags are kept; with none found there is no tag change at all.
                    resolvedTags = if (found.isNotEmpty()) ResolvedTags(tagField, found) else null
                }
            } else {
                resolvedTags = null
            }
            val resolvedFollowUp: ResolvedFollowUp?
            if (followUp != null) {
                val plan = followUp.plan
                val ruleId = followUp.id
                val ruleName = followUp.name
                var typeName = plan.activityType
                val activityType: IdNameRecord?
                if (typeName.length > 0) {
                    val typeKey = "act|" + typeName.lowercase(Locale.ROOT)
                    // A failed lookup is memoized as (null, true), so later captures with the same
                    // cache repeat the warning without another query.
                    val lookedUp = memo.getOrPut(typeKey) {
                        try {
                            Pair(lookup.findByName("mail.activity.type", plan.activityType), false)
                        } catch (e: Exception) {
                            Pair(null, true)
                        }
                    } as Pair<IdNameRecord?, Boolean>
                    if (lookedUp.second) {
                        issues.add(Notice(ruleId, ruleName, "could not look up the activity type \"$typeName\"."))
                        activityType = null
                    } else {
                        activityType = lookedUp.first
                        if (activityType == null) {
                            issues.add(
                                Notice(
                                    ruleId,
                                    ruleName,
                                    "the activity type \"$typeName\" does not exist in Odoo; the follow-up uses Odoo's default type.",
                                )
                            )
                        }
                    }
                } else {
                    activityType = null
                }
                val days = plan.days
                // For example, plan.days = 3 gives a due date three days after [date].
                val dueDate = date.plusDays(days.toLong())
                var summary = plan.summary
                // An empty summary falls back to the activity type's name in Odoo, then to the
                // name the rule gave, then to "Follow up".
                if (summary.length == 0) {
                    val knownName = activityType?.name
                    if (knownName != null) {
                        typeName = knownName
                    }
                    summary = typeName
                }
                resolvedFollowUp = ResolvedFollowUp(
                    followUp.id,
                    followUp.name,
                    days,
                    dueDate,
                    if (summary.length == 0) "Follow up" else summary,
                    activityType,
                )
            } else {
                resolvedFollowUp = null
            }
            return RuleCapture(matched, resolved, resolvedTags, resolvedFollowUp, notes, run.trace, issues)
        }

        @JvmStatic
        fun getOrCompute(cache: RuleCache, key: String, compute: () -> Any?): Any? {
            val entries = cache.entries
            val found = entries[key]
            // A stored null counts as missing, so a computation that returns null runs again on
            // every call.
            if (found == null) {
                val created = compute()
                entries[key] = created
                return created
            }
            return found
        }

        /** "me" is the current user; any other name is looked up in [model]. */
        @JvmStatic
        @Throws(JSONException::class)
        fun resolveRecord(
            me: IdNameRecord,
            helper: OdooSyncHelper2,
            problems: ArrayList<String>,
            field: FieldInfo,
            model: String,
            name: String,
        ): IdNameRecord? {
            // The match is exact and case-sensitive: only the lowercase word "me" means the
            // current user.
            if (name == "me") {
                return me
            }
            val found = (helper.target as OdooLookup).findByName(model, name)
            if (found == null) {
                problems.add("no ${field.label} named \"$name\" exists in Odoo")
            }
            return found
        }
    }
}
