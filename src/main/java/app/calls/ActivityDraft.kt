/*
 * Packs many unrelated one-argument callbacks into one function object, picked by the integer
 * kind, where target is the captured value and p1 is the call's argument. Each branch casts both
 * to the types it expects, so a mismatched kind and target fails with ClassCastException. Three
 * branches look up a model's keys and sort any ApiException into an ErrorKind to decide whether to
 * rethrow or return null. Others return edited copies of settings or state objects, or push a
 * value into a screen and redraw it. Any kind outside 0 to 28 runs the final branch, which deletes
 * a calendar event.
 */
package app.calls

import android.os.Handler
import android.os.Looper
import app.actions.ScreenController
import app.activity3.ApiErrors
import app.activity3.FormButtonParser
import app.activity3.PlanLabel
import app.capture.model.ApiException
import app.capture.model.DupeMatch
import app.capture.model.OdooErrors
import app.capture.model.OdooSearchHelper
import app.capture.model.RecordHit
import app.capture.model.RecordSelection
import app.dispatch.OdooHelper2
import app.domain2.RecordSync
import app.filter.DashState
import app.filter.DashboardRole
import app.filter.OdooSummaryBuilder
import app.form.CustomModel
import app.form.SettingsData
import app.menu.LauncherConfig
import app.menu.MenuEntry
import app.odoo.sync.CallType
import app.odoo.sync.CtxState
import app.odoo.sync.RecordSearcher
import app.odoo.sync.ScopedEntry
import app.rules.IdsAndNames
import app.rules.RecentPerson
import app.rules.UndoService
import app.ui.ActivityEditor
import app.ui.ActivityForm
import app.ui.AppsPage
import app.ui.ChatterPanel
import app.ui.ClearTextRunnable
import app.ui.DuplicateCheckPanel
import app.ui.HelpScreen
import app.ui.Navigator
import app.ui.NewMeetingScreen
import app.ui.OdooAccountPage
import app.ui.ScreenActions
import app.util.UrlRouter
import com.synoria.capture.service.OverlayService
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import outbox.ErrorClassifier
import outbox.ErrorKind

class ActivityDraft(val kind: Int, val target: Any?) : Function1<Any?, Any?> {
    /**
     * Branches that only act on a screen return Unit; lookups, predicates and copies return their
     * computed value.
     */
    override operator fun invoke(p1: Any?): Any? = when (kind) {
        0 -> run {
            val r = target as ItemCollector
            val model = p1 as String
            try {
                r.gateway.lookupKeys(model)
            } catch (e: ApiException) {
                // The retryable flag is checked first, so a retryable exception whose code is
                // LOCKED still counts as RETRY_LATER, not NEEDS_LOGIN.
                val kind = if (e.retryable) ErrorKind.RETRY_LATER
                else if (e.code == "LOCKED") ErrorKind.NEEDS_LOGIN
                else ErrorClassifier.classifyCode(e.code)
                // Only errors the user has to resolve are swallowed here.
                if (kind != ErrorKind.NEEDS_USER) throw e
                // Null stands for "no keys" for this model, so the caller carries on without them.
                null
            }
        }
        1 -> run {
            val m = target as app.calls.CallTracker
            m.onNumberReceived(p1 as String)
            Unit
        }
        2 -> run {
            val p = target as app.calls.LookupMatch
            val s = p1 as OverlayService
            val model = p.kind.model
            val id = p.recordId
            val fallback = p.name
            // The fallback applies only when the title is empty; a title of spaces is kept as it
            // is.
            val name = p.title.ifEmpty { fallback }
            s.showScreen(ActivityForm(model, id, name))
            Unit
        }
        3 -> run {
            val p = target as CallLookupScreen
            // A null URL is skipped and nothing is opened.
            val url2 = p1 as String?
            url2?.let { p.host.openUrl(it) }
            Unit
        }
        4 -> run {
            val c = target as app.calls.CallLogSource
            val url = p1 as String?
            if (url != null) {
                UrlRouter.openUrl(c.context, url)
            }
            Unit
        }
        5 -> run {
            val s = p1 as app.calls.NumberScope
            // True once the scope is older than seven days: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
            // The 7L keeps the product in Long.
            System.currentTimeMillis() - s.timestamp > 7L * 24 * 3600 * 1000
        }
        6 -> run {
            val d = target as JSONArray
            val i = (p1 as Int)
            // getJSONObject throws for an index out of range or a non-object element; optString
            // gives "" when "name" is absent.
            d.getJSONObject(i).optString("name")
        }
        7 -> run {
            val p = target as Collection<*>
            val e = p1
            // The identity check stops a collection that contains itself from recursing into its
            // own toString.
            if (e === p) "(this Collection)" else e.toString()
        }
        8 -> run {
            val c = target as ScreenController
            val s = p1 as CtxState
            s.snapshot?.let { snap ->
                if (s.phase == CallType.READY || s.phase == CallType.OFFLINE) {
                    c.state.onSnapshot(snap)
                }
            }
            Unit
        }
        9 -> run {
            val hide = target as Long?
            val d = p1 as SettingsData
            // A null target means hidden with no end: the flag is set and the timestamp stored as
            // 0. A non-null target stores that time and clears the flag.
            d.copy(
                bubbleHiddenUntil = hide ?: 0L,
                bubble = d.bubble.copy(hiddenIndefinitely = hide == null),
            )
        }
        10 -> run {
            val s = p1 as ScopedEntry
            // Stale after 12 hours: 12 × 3,600,000 = 43,200,000 ms.
            System.currentTimeMillis() - s.stamp > 12L * 3_600_000L
        }
        11 -> run {
            val r = target as RecordSearcher
            val model = p1 as String
            try {
                r.session.lookupKeys(model)
            } catch (e: ApiException) {
                val kind = if (e.retryable) ErrorKind.RETRY_LATER
                else if (e.code == "LOCKED") ErrorKind.NEEDS_LOGIN
                else ErrorClassifier.classifyCode(e.code)
                // Unlike kinds 0 and 15, only RETRY_LATER and NEEDS_LOGIN are rethrown. Every
                // other kind returns null, and NEEDS_USER also stores a readable message under the
                // model in r.errors.
                if (kind == ErrorKind.RETRY_LATER || kind == ErrorKind.NEEDS_LOGIN) throw e
                if (kind == ErrorKind.NEEDS_USER) {
                    r.errors[model] = "Could not read ${OdooSearchHelper.modelLabel(model)} from Odoo: ${OdooErrors.describeText(e)}"
                }
                null
            }
        }
        12 -> run {
            // True when the given string differs from the current ids joined by joinIds.
            val a = target as IdsAndNames
            (p1 as String) != a.joinIds()
        }
        13 -> run {
            val p = target as RecentPerson
            val c = p1 as RecentPerson
            // Two recent people count as the same when their keys are equal.
            c.key() == p.key()
        }
        14 -> run {
            val format = target as UndoService
            format.formatValue(p1)
        }
        15 -> run {
            val b = target as OdooSummaryBuilder
            val model = p1 as String
            try {
                b.client.lookupKeys(model)
            } catch (e: ApiException) {
                val kind = if (e.retryable) ErrorKind.RETRY_LATER
                else if (e.code == "LOCKED") ErrorKind.NEEDS_LOGIN
                else ErrorClassifier.classifyCode(e.code)
                if (kind != ErrorKind.NEEDS_USER) throw e
                null
            }
        }
        16 -> run {
            val screenId = target as DashboardRole
            val state = p1 as DashState
            // Switching to the role's preset drops the cached cards and filters, so both are
            // rebuilt for the new preset.
            state.copy(cards = null, presetId = screenId.presetId, filters = null)
        }
        17 -> run {
            val e = target as ActivityEditor
            val s = p1 as Boolean
            // While loading, nothing runs at all: ready stays unchanged and onDone is not called.
            if (!e.loading) {
                if (s) {
                    e.form?.let { form ->
                        form.getRecord()?.let { rec ->
                            val xml = rec.context.arch
                            // Suggestions stay empty when the view is over 1,000,000 characters,
                            // declares a DTD or entity, or fails to parse. The default buttons
                            // then apply.
                            var suggestions: List<PlanLabel> = emptyList()
                            // Documents declaring a DTD or entities are never parsed.
                            if (xml.length <= 1_000_000) {
                                // The pattern allows whitespace after "<!" and ignores case, so
                                // "<! doctype" is caught too.
                                if (!Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(xml)) {
                                    try {
                                        val factory = DocumentBuilderFactory.newInstance()
                                        factory.isNamespaceAware = false
                                        // Parsers that lack this setting throw; runCatching
                                        // ignores that failure and parsing goes on.
                                        runCatching { factory.isExpandEntityReferences = false }
                                        runCatching {
                                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                                        }
                                        val builder = factory.newDocumentBuilder()
                                        builder.setErrorHandler(null)
                                        // The string is encoded as UTF-8 bytes, and only the root
                                        // element is handed to collectButtons.
                                        val root = builder.parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8))).documentElement
                                        val list = ArrayList<PlanLabel>()
                                        FormButtonParser.collectButtons(list, root)
                                        suggestions = list
                                    } catch (ex: Exception) {
                                        // Unparseable view: the default buttons are used instead.
                                    }
                                }
                            }
                            e.visibleSuggestions = if (suggestions.isEmpty()) FormButtonParser.defaultButtons else suggestions
                            // With a source record, its id is written to res_id inside a coroutine
                            // before the refresh. Otherwise any initial draft values are copied in
                            // right away.
                            if (e.source != null) {
                                e.scope.launch {
                                    // source is read again inside the coroutine. If it became null
                                    // in the meantime, res_id is not set but the form still
                                    // refreshes.
                                    e.source?.let { rec.store.setValue(it.resId, "res_id") }
                                    form.refresh()
                                }
                            } else e.initial?.let { p ->
                                val note = p.note
                                val draftDeadline = p.dueDate
                                // LinkedHashMap keeps insertion order, so fields are set as
                                // summary, deadline, type, assignee, then note. Blank text and
                                // null references are left out.
                                val values = LinkedHashMap<String, Any?>()
                                val draftSummary = p.summary
                                if (!draftSummary.isBlank()) values["summary"] = draftSummary
                                if (!draftDeadline.isBlank()) values["date_deadline"] = draftDeadline
                                p.activityType?.let { values["activity_type_id"] = it }
                                p.assignee?.let { values["user_id"] = it }
                                if (!note.isBlank()) values["note"] = note
                                // setValue takes the value first and the field name second.
                                for ((k, v) in values) rec.store.setValue(v, k)
                                form.refresh()
                            }
                        }
                    }
                }
                // Reached whenever loading is false, even when s is false or there is no form or
                // record, so onDone always follows a finished load.
                e.ready = true
                e.onDone?.invoke()
            }
            Unit
        }
        18 -> run {
            val a = target as AppsPage
            val p = p1 as String
            // The query is stored before render so the redraw filters by it.
            a.query = p
            a.render()
            Unit
        }
        19 -> run {
            val id = target as MenuEntry
            val d = p1 as LauncherConfig
            val targetId = id.id
            // The entry's id is removed from every launcher collection, including the custom
            // entries, so no list keeps a dangling reference.
            d.copy(
                enabled = d.enabled - targetId,
                order = d.order - targetId,
                pinned = d.pinned - targetId,
                custom = d.custom.filter({ it.id != targetId }),
            )
        }
        20 -> run {
            val addNote = target as ChatterPanel
            // Mode 1 turns sendMode on and any other value turns it off; a pending send
            // confirmation is reset either way.
            addNote.sendMode = (p1 as Int) == 1
            addNote.confirmSend = false
            addNote.render()
            Unit
        }
        21 -> run {
            val i = target as Int?
            val a = p1 as SettingsData
            // A null target clears the company selection.
            a.copy(companyId = i)
        }
        22 -> run {
            val screenId = target as OdooAccountPage
            // The clear is posted to the main thread's queue, so it runs later, not inside this
            // call.
            Handler(Looper.getMainLooper()).post(ClearTextRunnable(screenId, 0))
            Unit
        }
        23 -> run {
            val modelId = target as CustomModel
            val s = p1 as SettingsData
            val id = modelId.id
            // All per-model settings keyed by this id are dropped together with the custom model
            // itself.
            s.copy(
                defaults = s.defaults - id,
                requiredOverrides = s.requiredOverrides - id,
                allowedActions = s.allowedActions - id,
                customModels = s.customModels.filter({ it.id != id }),
            )
        }
        24 -> run {
            val helper = target as Pair<*, *>
            val a = p1 as SettingsData
            // "as" binds tighter than "+", so the pair's first element is cast to
            // Iterable<CustomModel> and its models are appended after the existing ones.
            a.copy(customModels = a.customModels + helper.first as Iterable<CustomModel>)
        }
        25 -> run {
            val panel = target as DuplicateCheckPanel
            val picked = p1 as RecordHit
            (panel.fieldMap as RecordSelection).addNote(DupeMatch(picked.model, picked.recordId, picked.name, picked.info, picked.archived, false, picked.url, listOf("Picked by you")))
            // The panel collapses and rebuilds before onPicked runs, so listeners see the updated
            // panel.
            panel.expanded = false
            panel.rebuild()
            (panel.optionalGroup as ScreenActions).onPicked()
            Unit
        }
        26 -> run {
            val r = target as RecordSync
            r.labelFor(p1 as String)
        }
        27 -> run {
            val a = target as HelpScreen
            val p = p1 as String
            // guideQuery is set before buildGuide so the guide is filtered by it.
            a.guideQuery = p
            a.buildGuide()
            Unit
        }
        28 -> run {
            val s = target as NewMeetingScreen
            val n = p1 as Boolean
            // Prefill runs only when n is true and the form has a record.
            if (n) s.form?.let { form ->
                form.getRecord()?.let { rec ->
                    val o = s.organizer
                    val p = s.prefillTitle
                    val values = LinkedHashMap<String, Any?>()
                    if (!p.isBlank()) values["name"] = p
                    if (!o.isBlank()) values["description"] = o
                    // When both title and organizer are blank, nothing is collected and the form
                    // is not refreshed.
                    if (values.isNotEmpty()) {
                        rec.collectChanged(values, { "extracted" }, false)
                        s.form?.refresh()
                    }
                }
            }
            Unit
        }
        else -> run {
            val p = target as Navigator
            val eventId = p1 as Int
            val client = p.client
            setOf(
                "NETWORK", "TIMEOUT", "HTTP", "LOGGED_OUT", "AUTH_FAILED", "AUTH_EXPIRED",
                "SESSION_CHANGED", "NOT_CONNECTED", "NOT_CONFIGURED", "BAD_URL", "BAD_DB",
            )
            try {
                // unlink gets its positional arguments as [[eventId]], so exactly one event is
                // removed.
                client.callKw("calendar.event", "unlink", DraftUtils.jsonArray(DraftUtils.jsonArray(eventId)), JSONObject(), true)
            } catch (e: ApiException) {
                // Errors that ApiErrors calls ignorable end the call quietly; any other
                // ApiException is rethrown.
                if (!ApiErrors.isIgnorable(e)) throw e
            }
            Unit
        }
    }
}

/** The record id, under the name the duplicate warning's pick (25) reads. */
private val RecordHit.recordId: Int get() = id
