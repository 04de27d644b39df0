/*
 * Runs one-argument callbacks, choosing a branch by kind. Any kind outside 0 to 28 falls to the
 * final branch, which applies the navigation recents limit. Each branch casts target, payload and
 * the argument to the exact types it expects, so the creator must pair each kind with matching
 * values or the call throws ClassCastException. Some branches act and return Unit: toggles, UI
 * refreshes and remote writes. Others only compute a value, such as a keep-or-drop test, a load
 * result, or a new SettingsData or ProjectBoard built with copy. Branches also write shared
 * globals: ContactLookup.detector, AssignCounter.count, NavPrefs.store and SessionHolder.store.
 */
package app.calls

import android.widget.EditText
import android.widget.TextView
import app.capture.model.DupeMatch
import app.capture.model.SaveChoice
import app.company.Sessions
import app.company.companyName
import app.company.isMultiCompany
import app.ui.AdvisorAction
import app.ui.CaptureFormPanel
import app.ui.DupeCheck
import app.activity3.ActivityRow as CompanyPicker
import app.ui.ActionCallback
import app.ui.ActivityPanel
import app.ui.DefaultsEditor
import app.ui.FieldToggle
import app.ui.FieldVisibilityPage
import app.ui.ModelFlag
import app.ui.SectionToggle
import app.ui.SettingSection
import app.capture.model.IdNameRecord
import app.activity.ActivityCounter
import app.activity3.ActivityRepository
import app.activity3.Activity2
import app.activity3.AgendaData
import app.activity3.PlanTask
import app.capture.model.OdooClient
import app.ui.ActivityListBuilder
import app.form.SettingsData
import app.calendar.CalendarEvent
import app.ui.CalendarOptionsView
import app.form.FieldSpec
import app.ui.SettingsGroupPage
import app.ui.HomeScreen
import app.activity.ActivityHolder
import app.companies.ProjectOps
import app.companies.ProjectTask
import app.draft.JsonUtils
import app.state.StateHolder
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.Ref
import outbox.DraftData
import android.content.Context
import app.common.LinkOpener
import app.loader.ModelLoader
import app.models.ModelFilter
import app.settings.LanguagePreference
import app.state.LoaderHolder
import app.ui.LinkPage
import app.capture.model.CaptureOptions
import app.state.OptionsBinding
import app.ui.OptionsListener
import app.ui.RequiredFieldsEditor
import app.ui.DefaultValuesPage
import app.settings.SettingsStore
import app.ui.PermissionUtils
import app.util.ContactSupport as ContactLookup
import app.calls.SimSupport2 as ContactDetector
import app.ui.SearchSettingsPage as NavigationSettingsPage
import app.ui.ScreenHost
import storage.StoreCallbacks as StoreCodec
import app.form.AppSettings as NavPrefs
import app.dispatch.OdooSyncHelper as ListStore
import app.form.PrefStore as PrefFile
import app.models.ModelCatalog
import org.json.JSONObject

/**
 * Single-argument callbacks; [kind] selects the behaviour, [target] and [payload] hold the captured values.
 */
class ActionLambda2(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val payload: Any?
) : (Any?) -> Any? {

    /**
     * Kind 29 matches no numbered branch, so this constructor always reaches the final
     * recents-limit branch, with the page as target and the host as payload.
     */
    constructor(page: NavigationSettingsPage, section: RecentsSection, host: ScreenHost) : this(page, 29, host)

    /**
     * The order is swapped: entries become target and key becomes payload, matching how kind 5
     * reads them.
     */
    constructor(key: String, catalog: ModelCatalog, entries: JSONObject) : this(entries, 5, key)

    /**
     * The unchecked casts to generic lists, sets, refs and function types are checked only when
     * elements are used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val activity = target as OpenActivity
                val error = payload as String
                val service = arg as OverlayService
                // Shows an activity panel built from the captured activity's own fields, with the
                // captured error text.
                service.showScreen(ActivityPanel(activity.activity, activity.scale, 8, error))
                return Unit
            }
            1 -> {
                val context = target as Context
                val label = payload as TextView
                val enabled = arg as Boolean
                // The flag is saved before the label reads the summary, so the label shows the new
                // state.
                FeatureToggles.setEnabled(context, enabled)
                label.text = FeatureToggles.summary(context)
                return Unit
            }
            2 -> {
                val settings = target as SettingsStore
                val context = payload as Context
                val enabled = arg as Boolean
                settings.saveSettings(BooleanUpdate(6, enabled))
                // Zero is PackageManager.PERMISSION_GRANTED. Permission is requested only when the
                // setting is switched on and not yet granted.
                if (enabled && context.checkSelfPermission("android.permission.READ_CONTACTS") != 0) {
                    PermissionUtils.requestPermissionsOrSettings(context, "android.permission.READ_CONTACTS")
                }
                // The request is asynchronous, so this check sees the permission as it stands now.
                // On a first enable, the detector stays null until this callback runs again.
                val applicationContext = context.applicationContext
                // Contact lookup only runs while the setting is on and the permission is granted.
                ContactLookup.provider =
                    if (enabled && applicationContext.checkSelfPermission("android.permission.READ_CONTACTS") == 0) {
                        ContactDetector(applicationContext, 0)
                    } else {
                        null
                    }
                return Unit
            }
            3 -> {
                val query = target as Ref.ObjectRef<String>
                val handle = payload as RefreshHandle
                val q = arg as String
                // The query is stored before the refresh runs, so the refresh reads the new text.
                query.element = q
                (handle.onRefresh as () -> Any?).invoke()
                return Unit
            }
            4 -> {
                val index = target as Ref.IntRef
                val handle = payload as RefreshHandle
                val selected = arg as Set<*>
                // An empty selection falls back to index 0. Otherwise the first selected index is
                // used.
                index.element = (selected.firstOrNull() as Int?) ?: 0
                (handle.onRefresh as () -> Any?).invoke()
                return Unit
            }
            5 -> {
                val key = payload as String
                val entries = target as JSONObject
                val name = arg as String
                // Keeps the other entries that are at most six hours old.
                return !(name == key || System.currentTimeMillis() - entries.getJSONObject(name).optLong("at") > 21600000L)
            }
            6 -> {
                val filter = target as ModelFilter
                val holder = payload as LoaderHolder
                val model = arg as String
                // Loads only if the filter still points at this model. A result for a model that
                // is no longer current becomes null.
                return if (model == filter.model) (holder.loader as ModelLoader).load(model) else null
            }
            7 -> {
                val picker = target as Activity2
                val input = payload as EditText
                val ops = arg as OdooClient
                ActivityRepository(ops).actionFeedback(picker.id, input.text.toString())
                // Marks the activity done with the input text as its feedback (posted to the
                // record's chatter) and always reports true.
                return true
            }
            8 -> {
                val panel = target as ActivityPanel
                val picker = payload as CompanyPicker
                val record = arg as IdNameRecord
                // The confirmation text and an ActionCallback that carries the picker and record
                // are handed to the panel together.
                panel.runAction("Assigned to ${record.recordName}.", ActionCallback(picker, record, 0))
                return Unit
            }
            9 -> {
                val draft = target as DraftData
                val customCall = payload as ByteArray
                val service = arg as OverlayService
                // The captured bytes go with the draft to the service for restoring.
                service.restoreDraft(draft, customCall)
                return Unit
            }
            10 -> {
                val page = target as NavigationSettingsPage
                val section = payload as SettingSection
                val checked = arg as Boolean
                // The section change goes through page.update, with null as the first argument.
                page.update(null, SectionToggle(checked, section, 1))
                return Unit
            }
            11 -> {
                val holder = target as StateHolder
                val source = payload as SettingsData
                // The argument is ignored. The current state is kept, and only the bubble-hidden
                // time and the tour flag are taken from the source.
                return (holder.state as SettingsData).copy(
                    bubbleHiddenUntil = source.bubbleHiddenUntil,
                    tourDone = source.tourDone
                )
            }
            12 -> {
                val toggle = target as CalendarOptionsView
                val shortcut = payload as CalendarEvent
                val enabled = arg as Boolean
                // Returns whatever the calendar reports for this event id.
                return toggle.repository.deleteEvent(shortcut.id, enabled)
            }
            13 -> {
                val preference = target as LanguagePreference
                val options = payload as List<*>
                val selected = arg as Set<*>
                // The first selected index picks a label-code pair from options. The selection
                // must hold at least one index.
                val code = (options[(selected.first() as Number).toInt()] as Pair<*, *>).second as String
                preference.editor.putString(
                    "language_hint",
                    if (!LanguagePreference.KNOWN_CODES.contains(code)) "auto" else code
                )
                return Unit
            }
            14 -> {
                val page = target as DefaultValuesPage
                // The argument indexes the captured model names. The page switches to that model
                // and redraws.
                page.model = (payload as ArrayList<*>)[arg as Int] as String
                page.refresh()
                return Unit
            }
            15 -> {
                val editor = target as DefaultsEditor
                val values = payload as LinkedHashMap<String, String>
                val state = arg as SettingsData
                val model = editor.model
                // Map plus lets the new values replace existing keys. Example: {a=1,b=2} + {b=3}
                // gives {a=1,b=3}, stored under the editor's model.
                return state.copy(defaults = state.defaults + (model to (state.defaultsFor(model) + values)))
            }
            16 -> {
                val page = target as SettingsGroupPage
                val clear = payload as FieldSpec
                val state = arg as SettingsData
                val defaults = state.defaults.toMutableMap()
                // Missing defaults count as an empty map, so clearing a field that was never set
                // gives no entry.
                val remaining = (defaults[page.groupId] ?: emptyMap()) - clear.key
                // A model with no defaults left is removed, so no empty maps stay in the state.
                if (remaining.isEmpty()) {
                    defaults.remove(page.groupId)
                } else {
                    defaults[page.groupId] = remaining
                }
                return state.copy(defaults = defaults)
            }
            17 -> {
                val binding = target as OptionsBinding
                val reducer = payload as (CaptureOptions, Boolean) -> CaptureOptions
                val checked = arg as Boolean
                // The reducer gets the current options and the new checked value. The binding is
                // updated before the listener runs, so the listener sees the same options.
                val options = reducer(binding.options as CaptureOptions, checked)
                binding.options = options
                (binding.listener as OptionsListener).onOptionsChanged(options)
                return Unit
            }
            18 -> {
                val choices = target as Pair<*, *>
                val dialog = payload as HomeScreen
                val selected = arg as Set<*>
                // The pair's first item is a list of id-name pairs, and the selected index picks
                // the id to save.
                val id = ((choices.first as List<*>)[(selected.first() as Number).toInt()] as Pair<*, *>).first as String
                // With no active store the update is skipped, but the screen is still drawn again.
                ActivityHolder.instance?.post(StringUpdate(id, 9))
                dialog.rebuild()
                return Unit
            }
            19 -> {
                val screen = target as CaptureFormPanel
                val ref = payload as Ref.ObjectRef<*>
                // The work is posted to the screen's handler, so it runs later on that handler's
                // thread instead of inside this callback.
                screen.handler.post(PostedAction(screen, 17, ref))
                return Unit
            }
            20 -> {
                val screen = target as CaptureFormPanel
                val check = payload as DupeCheck
                val found = arg as List<DupeMatch>
                val state = screen.dupeState
                val current = state.current
                // The record being edited always stays first among the matches.
                val matches = if (current != null) {
                    // Example: editing id 5 with found ids [7, 5] gives [5, 7]. The current record
                    // is never listed twice.
                    listOf(current) + found.filter { it.id != current.id }
                } else {
                    found
                }
                state.matches = matches
                // A NEW choice needs no id check.
                if (state.choice != SaveChoice.NEW) {
                    // A previous choice that is no longer among the matches is dropped.
                    if (matches.none { it.id == state.choiceId }) {
                        state.choice = SaveChoice.NEW
                        state.choiceId = 0
                    }
                }
                val top = state.matches.firstOrNull()
                // A NOTE is suggested only while the user hasn't pinned, edited or already been
                // offered a suggestion, and only for a strong top match.
                if (!state.pinned && !state.suggested && !state.dirty && state.choice == SaveChoice.NEW &&
                    top != null && top.strong
                ) {
                    state.choice = SaveChoice.NOTE
                    state.choiceId = top.id
                }
                // Once any match has been shown, the automatic suggestion won't fire again.
                if (top != null) {
                    state.suggested = true
                }
                val advisor = screen.companyAdvisor
                val session = Sessions.active
                if (session != null) {
                    session.sync()
                    // Company handling runs only for a multi-company session, after a sync.
                    val companies = session.companies?.takeIf { it.isMultiCompany() }
                    if (companies != null) {
                        // Only a match in another company whose reasons name the same e-mail or
                        // phone counts.
                        val match = found.firstOrNull { candidate ->
                            candidate.inOtherCompany &&
                                candidate.reasons.any { it.startsWith("Same e-mail") || it.startsWith("Same phone") }
                        }
                        if (match != null && companies.hasCompany(match.companyId)) {
                            val companyName = companies.companyName(match.companyId)
                            session.sync()
                            // The company switches without asking only if the preference is on,
                            // the advisor wasn't dismissed, no edits are pending, and no strong
                            // match exists in the current company.
                            if (session.prefs.autoSwitchCompany && !advisor.dismissed &&
                                !advisor.banner.owner.hasPendingEdits() &&
                                found.none { !it.inOtherCompany && it.strong }
                            ) {
                                advisor.applyCompany(
                                    match.companyId,
                                    false,
                                    "Company chosen: $companyName because the contact already belongs to it."
                                )
                            } else {
                                // The archived marker is removed from the name in the banner
                                // message.
                                val name = match.name.removeSuffix(" (archived)")
                                val currentName = companies.companyName(session.currentCompanyId())
                                advisor.banner.show(
                                    "\u201c$name\u201d already exists in $companyName, not in $currentName. " +
                                        "Save anyway to create it here too, or switch the company.",
                                    "Switch to $companyName",
                                    AdvisorAction(advisor, 15, match)
                                )
                            }
                        } else {
                            // With no usable cross-company match, the banner is called with nulls
                            // in place of its text, label and action.
                            advisor.banner.show(null, null, null)
                        }
                    }
                }
                val strong = found.firstOrNull()?.strong
                val dupeState = screen.dupeState
                // Diagnostic summary; it is built but not reported.
                val event = "dupe_results n=${found.size} strong=$strong choice=${dupeState.choice} dirty=${dupeState.dirty}"
                // The check is marked done before the UI is redrawn, so the redraw reads the final
                // match state.
                check.done()
                screen.refreshDupeUi()
                return Unit
            }
            21 -> {
                val picker = target as ActivityListBuilder
                val record = payload as IdNameRecord
                // The global counter goes up once for each assignment made through this callback.
                ActivityCounter.count++
                picker.selectedId = 0
                picker.action = ""
                picker.environment.feedback.showToast("Assigned to " + record.recordName + ".")
                // Selection and action are reset first, so the list is clean when it loads again.
                picker.environment.load(true) { picker.environment.poller?.run() }
                return Unit
            }
            22 -> {
                val task = target as ProjectTask
                val stage = payload as IdNameRecord
                val ops = arg as ProjectOps
                // Calls write on project.task with the task id in a list and the new stage_id,
                // which moves the task to that stage.
                ops.client.call(
                    "project.task",
                    "write",
                    JsonUtils.jsonArray(JsonUtils.jsonArray(task.id), JsonUtils.jsonObject("stage_id" to stage.recordId))
                )
                return Unit
            }
            23 -> {
                val old = target as PlanTask
                val updated = payload as PlanTask
                val board = arg as AgendaData
                // Tasks are matched by id. Only the old task is replaced, and the order stays the
                // same.
                val tasks = board.tasks.map { if (it.id == old.id) updated else it }
                // A new agenda is built, with every field except tasks copied from the old one.
                return board.copy(tasks = tasks)
            }
            24 -> {
                val context = target as Context
                val page = payload as LinkPage
                val url = arg as String?
                if (url != null) {
                    if (!LinkOpener.open(context, url)) {
                        page.host.showMessage("Cannot open")
                    }
                }
                return Unit
            }
            25 -> {
                val page = target as FieldVisibilityPage
                // Same as the model switch above, for the field-visibility page.
                page.model = (payload as ArrayList<*>)[arg as Int] as String
                page.refresh()
                return Unit
            }
            26 -> {
                val page = target as FieldVisibilityPage
                val spec = payload as FieldSpec
                val checked = arg as Boolean
                // The page redraws only when edit reports a change.
                if (page.edit(FieldToggle(page, checked, spec.name))) {
                    page.refresh()
                }
                return Unit
            }
            27 -> {
                val page = target as FieldVisibilityPage
                val name = payload as String
                val checked = arg as Boolean
                if (page.edit(ModelFlag(checked, name))) {
                    page.refresh()
                }
                return Unit
            }
            28 -> {
                val editor = target as RequiredFieldsEditor
                val added = payload as Set<String>
                val state = arg as SettingsData
                val model = editor.model
                return state.copy(
                    requiredOverrides = state.requiredOverrides + (model to (state.requiredOverridesFor(model) + added))
                )
            }
            else -> {
                val page = target as NavigationSettingsPage
                val host = payload as ScreenHost
                val limit = arg as Int
                // Trimming happens only if the page accepted the new limit.
                if (page.update(null, IntUpdate(limit, 11))) {
                    // runCatching swallows any failure in the trimming, so a storage error can't
                    // undo or break the limit that was already saved.
                    runCatching {
                        val context = host.context()
                        val codec = StoreCodec(4)
                        // Double-checked lazy creation: the lock ensures only one ListStore is
                        // built and published to NavPrefs.tracker.
                        val store = NavPrefs.tracker ?: synchronized(NavPrefs.INSTANCE) {
                            NavPrefs.tracker
                                ?: ListStore(PrefFile(context, "wpf_nav"), codec, NavPrefs()).also { NavPrefs.tracker = it }
                        }
                        // Trims the recent-navigation list to the new limit.
                        val recents = store.readNavList("nav_recents")
                        // Example: 12 recents with a limit of 8 keeps the first 8. A list already
                        // at or below the limit is left unwritten.
                        if (recents.size > limit) {
                            store.saveNavList("nav_recents", recents.take(limit))
                        }
                    }
                }
                return Unit
            }
        }
    }
}
