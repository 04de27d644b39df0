/*
 * Runs one-argument callbacks, choosing a branch by kind. Any kind outside 0 to 28 falls to the
 * final branch, which applies the navigation recents limit. Each branch casts target, payload and
 * the argument to the exact types it expects, so the creator must pair each kind with matching
 * values or the call throws ClassCastException. Some branches act and return Unit: toggles, UI
 * refreshes and remote writes. Others only compute a value, such as a keep-or-drop test, a load
 * result, or a new SettingsData or ProjectBoard built with copy. Branches also write shared
 * globals: ContactLookup.detector, AssignCounter.count, NavPrefs.store and SessionHolder.store.
 * The kinds no caller builds, that final branch among them, stand in ActionLambda3.
 */
package app.calls

import android.widget.EditText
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
            9 -> {
                val draft = target as DraftData
                val customCall = payload as ByteArray
                val service = arg as OverlayService
                // The captured bytes go with the draft to the service for restoring.
                service.restoreDraft(draft, customCall)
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
            21 -> {
                val picker = target as ActivityListBuilder
                val record = payload as IdNameRecord
                // The global counter goes up once for each assignment made through this callback.
                ActivityCounter.count++
                picker.selectedId = 0
                picker.action = ""
                picker.environment.host.showMessage("Assigned to " + record.recordName + ".", null)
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
            // ActionLambda3 holds the kinds no caller builds.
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
