/*
 * Runs one of many UI callbacks through a single Function1, choosing the behaviour by the kind
 * number fixed at construction and casting target, payload and the invoke argument to the types
 * that branch expects. Most branches act for their side effects, such as store updates, preference
 * writes, dialog dismissal or activity recreation, and return Unit. Some act as state reducers
 * instead: kinds 5 and 8 and the fallback branch return a modified copy of the state passed in,
 * kind 15 returns a Boolean and kind 20 returns a message String. Kinds 7 and 16 build new
 * instances (kinds 8 and 22) and pass them to update methods, which later invoke them with the
 * current state, so those reducers run one step after the handler that created them.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import app.actions.DeferredAction
import app.actions.FieldEdit
import app.actions.ProfileChange
import app.actions.TemplateSelect
import app.capture.CaptureResult
import app.media.CaptureStatus
import app.capture.Screenshot
import app.capture.ScrollSession
import app.capture.SessionState
import app.activity2.RecentsPrefs
import app.core.LoginResult
import app.odoo.sync.ItemKind
import app.odoo.sync.ContextManager
import app.ui3.Appearance
import app.util.DesignSettings
import app.domain.CheckItem
import app.draft.Capture
import app.draft.FieldCapture
import app.draft.FieldRegistry
import app.draft.TemplateList
import app.lookup.Presets
import app.model.BindingSource
import app.model.Project
import app.model.ProjectList
import app.options.FormFlagUpdate
import app.options.OptionsModel
import app.options.ScreenRef
import app.picker.RelationStore
import app.form.AppSettings
import app.profile.Profile
import app.profile.Profiles
import app.record.Choice
import app.record.CompanyConflict
import app.record.IntegrationSettings
import app.record.RecordForm
import app.record.RecordFormModel
import app.record.Relation
import app.rows.FieldRow
import app.rows.PresetRow
import app.rows.StageFilterRow
import app.rows.TemplateDialog
import app.settings.AccountView
import overlay.PanelScreen
import app.ui.StagePicker
import app.store.Stores
import com.synoria.capture.widget.LazyWidgetProvider
import app.ui.ScreenRequest as e0_2
import com.synoria.capture.ui.NavHostActivity
import org.json.JSONArray
import org.json.JSONObject

/** Shared callback; [kind] selects which action runs with [target] and [payload]. */
class ActionLambda3(@JvmField val target: Any?, @JvmField val kind: Int, @JvmField val payload: Any?) : Function1<Any?, Any?> {
    /**
     * Takes the same three values in a different argument order; any call with a non-String first
     * argument resolves to the primary constructor instead.
     */
    constructor(payload: String?, target: Any?, kind: Int) : this(target, kind, payload)

    /**
     * A wrong kind/argument pairing fails with ClassCastException at the first cast, because no
     * branch checks types before casting.
     */
    override fun invoke(p1: Any?): Any? {
        // Kind 22 has no branch of its own and lands in the else branch, which is the reducer that
        // kind 16 schedules.
        when (kind) {
            16 -> {
                val row = target as FieldRow
                val value = payload as FieldCapture?
                val capture = p1 as Capture
                // Record id and field are read now, so the scheduled update targets the row as it
                // was when the capture arrived.
                val recordId = row.recordId
                val field = row.field
                // The update is registered only when f on fieldPattern returns true for this
                // field; otherwise the capture is left untouched.
                if (FieldRegistry.fieldPattern.f(field)) {
                    // Schedules a kind-22 reducer (the else branch) that sets or clears this
                    // field's override with the captured value.
                    capture.update(recordId, ActionLambda3(value, 22, field))
                }
                return Unit
            }
            0 -> {
                val store = target as ConnectionStore
                val key = payload as String
                val enabled = p1 as Boolean
                // Only the key and the new state are forwarded; the store's reducer decides what
                // the toggle changes.
                store.dispatch(null, ToggleChanged(key, enabled))
                return Unit
            }
            17 -> {
                val stage = target as StagePicker
                val row = payload as StageFilterRow
                val checked = p1 as Boolean
                // Worked case: selected {"open","won"}; checking "custom" clears the set and
                // leaves {"custom"}; checking "open" afterwards removes "custom" and leaves
                // {"open"}.
                val stageKey = stage.key
                // "custom" excludes every other stage
                if (stageKey == "custom" && checked) {
                    row.selected.clear()
                }
                if (checked) {
                    if (stageKey != "custom") {
                        row.selected.remove("custom")
                    }
                    row.selected.add(stageKey)
                } else {
                    // Unchecking removes only this stage, so unchecking "custom" can leave the set
                    // empty.
                    row.selected.remove(stageKey)
                }
                // The set is changed in place, so the row must be refreshed for the new selection
                // to show.
                row.refresh()
                return Unit
            }
            13 -> {
                val projects = target as ProjectList
                val store = payload as RelationStore
                val sel = p1 as Set<*>
                // Only the first element of the selection set is used; an empty set or an index
                // past the list end does nothing.
                val index = sel.firstOrNull() as Int?
                if (index != null) {
                    val project = projects.items.getOrNull(index) as Project?
                    if (project != null) {
                        val id = project.id
                        // The id is stored before onSelected runs, so the callback already sees
                        // the new selection.
                        store.selectedId = id
                        store.onSelected.invoke(project)
                        val current = store.companies
                        if (current != null) {
                            // The company list is re-rendered with the new id highlighted only if
                            // companies have already been loaded.
                            store.render(current, id)
                        }
                    }
                }
                return Unit
            }
            1 -> {
                val binding = target as Binding
                val key = payload as String
                val enabled = p1 as Boolean
                // The state is read fresh from the source's flow, so the copy is based on the
                // latest value and not on a cached one.
                val state = (binding.source as BindingSource).flow.current()
                // Map plus replaces any earlier value for the same key; the state is emitted
                // before save, so the UI updates even if saving is slow.
                binding.emit(state.copy(toggles = state.toggles + Pair(key, enabled)))
                binding.save()
                return Unit
            }
            15 -> {
                // true when the expected value differs from the current one
                val expectedJson = target as JSONObject
                val currentJson = payload as JSONObject
                val key = p1 as String
                // get throws JSONException when the key is missing from the expected object,
                // whereas opt below returns null.
                val expected = expectedJson.get(key)
                return if (expected is JSONArray) {
                    // Array-valued expectations are never reported as different.
                    false
                } else {
                    var actual: Any? = currentJson.opt(key)
                    if (actual is JSONArray) {
                        // For an array value, only its first element is compared; an empty array
                        // gives null, which then compares as "".
                        actual = actual.opt(0)
                    }
                    val falseValue = java.lang.Boolean.FALSE
                    val expectedVal = if (expected == falseValue || expected == JSONObject.NULL) "" else expected.toString()
                    // False, JSON null and a missing key all become "", so expected false against
                    // an absent key counts as equal.
                    val actualVal = if (actual == falseValue || actual == null || actual == JSONObject.NULL) "" else actual.toString()
                    // Example: "1" and "1.0" differ as text, but when toDoubleOrNull accepts both they
                    // are compared as doubles and count as equal; "abc" and "abd" differ.
                    expectedVal != actualVal && (expectedVal.toDoubleOrNull() == null || actualVal.toDoubleOrNull() == null || expectedVal.toDouble() != actualVal.toDouble())
                }
            }
            8 -> {
                val ids = target as ArrayList<Int>
                val form = payload as RecordForm
                val state = p1 as Relation
                // Keeps the ids only if they are non-empty and not the default set; order and
                // duplicates are ignored, so ids [3,1] against defaults [1,3] store null.
                return state.copy(checkedIds = if (!ids.isEmpty() && ids.toSet() != form.defaultIds().toSet()) ids else null)
            }
            5 -> {
                val key = payload as String
                val choice = target as Choice
                val state = p1 as Relation
                val selections = state.selections
                val value = choice.value
                // Map plus overwrites the previous choice for this key, so each key holds one
                // selection.
                return state.copy(selections = selections + Pair(key, value))
            }
            2 -> {
                val query = payload as String
                val lookup = target as LookupModel
                val list = p1 as List<*>
                // Results arriving for an older query are dropped, so a slow earlier search cannot
                // overwrite the list for the current text.
                if (query == lookup.query) {
                    lookup.results = list
                    lookup.publish()
                }
                return Unit
            }
            3 -> {
                val routes = payload as List<*>
                val context = target as Context
                val index = p1 as Int
                // values()[index] throws for an index outside the enum range; nothing is saved in
                // that case.
                val appearance = Appearance.values()[index]
                DesignSettings.appearance = appearance
                DesignSettings.store?.putString("appearance", appearance.key)
                // Pending screens are set before the activity is recreated so the recreated host
                // can read them; an empty list is stored as null.
                NavHostActivity.pendingScreens = if (routes.isEmpty()) null else routes as List<() -> Any?>
                var ctx: Context? = context
                var activity: Activity? = null
                // Unwraps ContextWrapper layers until an Activity is found; when none is found,
                // the appearance is still saved but nothing is recreated.
                while (ctx is ContextWrapper) {
                    if (ctx is Activity) {
                        activity = ctx
                        break
                    }
                    ctx = ctx.baseContext
                }
                activity?.recreate()
                return Unit
            }
            4 -> {
                val context = target as Context
                val page = payload as WhatsAppAutoReadPage
                val enabled = p1 as Boolean
                // Mode 0 is a private preference file; apply writes asynchronously, so the page is
                // rebuilt without waiting for the disk write.
                context.applicationContext.getSharedPreferences("oqc_wa_auto", 0).edit().putBoolean("on", enabled).apply()
                page.rebuild()
                return Unit
            }
            6 -> {
                val model = target as OptionsModel
                val settings = payload as IntegrationSettings
                val enabled = p1 as Boolean
                model.update(OptionToggle(settings, enabled, 3))
                return Unit
            }
            7 -> {
                val model = target as RecordFormModel
                val form = payload as RecordForm
                // Keeps only checked items, converts their ids to Int, then schedules a kind-8
                // reducer that stores them against the form.
                val iterable = p1 as List<*>
                val list = ArrayList<Any?>()
                for (element in iterable) {
                    if ((element as CheckItem).checked) {
                        list.add(element)
                    }
                }
                val list2 = ArrayList<Int>(list.size)
                for (element in list) {
                    list2.add((element as CheckItem).id.toInt())
                }
                // Passes a reducer instead of a finished state; the model invokes it with the
                // current Relation (see kind 8).
                model.update(ActionLambda3(list2, 8, form))
                return Unit
            }
            9 -> {
                val model = target as RecordFormModel
                val ref = payload as ScreenRef
                val enabled = p1 as Boolean
                // The flag is updated in the model before listeners are told, so they observe the
                // new value.
                model.update(FormFlagUpdate(2, enabled))
                val screen = ref.owner.screen
                // Listeners receive the current selection, or an empty list when there is none.
                screen.onSelectionChanged?.onChanged(screen.selection?.items() ?: emptyList())
                return Unit
            }
            10 -> {
                val view = target as AccountView
                val context = payload as Context
                val result = p1 as LoginResult
                // Posting defers the follow-up to the view's message queue instead of running it
                // inside this callback.
                view.post(DeferredAction(view, result, context, 17))
                return Unit
            }
            11 -> {
                val page = target as PanelScreen
                val icon = payload as ItemKind
                val enabled = p1 as Boolean
                val current = ContextManager.settings.loadContextSettings().railItems
                // Adding appends and keeps the first five, so when five are already set the new
                // icon is cut off; removing drops the icon.
                val updated = if (enabled) (current + icon).take(5) else current - icon
                ContextManager.settings.updateSettings { it.copy(railItems = updated) }
                // Reads the saved settings back; if an icon being enabled is absent, the cap
                // dropped it and the user is told why.
                if (enabled && !ContextManager.settings.loadContextSettings().railItems.contains(icon)) {
                    page.host.setTitle("Five icons at most. Switch another one off first.")
                }
                // The panel is rebuilt in both cases so the switches match the saved list.
                page.buildRecordsPanel()
                return Unit
            }
            12 -> {
                val profiles = target as List<*>
                val picker = payload as ProfilePicker
                val sel = p1 as Set<*>
                val store = Profiles.store()
                // first() throws on an empty selection; the number is used as an index into the
                // profile list shown in the picker.
                val profile = profiles[(sel.first() as Number).toInt()] as Profile
                store.update(ProfileChange(16, profile))
                // The picker is dismissed only after the profile change has been sent to the
                // store.
                picker.dismiss()
                return Unit
            }
            14 -> {
                val settings = target as RecentsPrefs
                val context = payload as Context
                val show = p1 as Boolean
                settings.prefs.putBoolean("sh_today", show)
                // The widget is refreshed right after the preference change so it reflects the new
                // setting.
                LazyWidgetProvider.refresh(context)
                return Unit
            }
            18 -> {
                val row = target as PresetRow
                val sel = payload as Set<*>
                val capture = p1 as Capture
                val recordId = row.recordId
                // Picks the preset at the selected position in Presets.options and writes it to
                // the row's record through a FieldEdit.
                val preset = Presets.options[(sel.first() as Number).toInt()]
                capture.update(recordId, FieldEdit(9, null, preset))
                return Unit
            }
            19 -> {
                val dialog = target as TemplateDialog
                val templates = payload as TemplateList
                val sel = p1 as Set<*>
                val store = Stores.templates()
                // The selected position is mapped to a template id before the update, so the store
                // receives the id and not the index.
                val id = templates.items[(sel.first() as Number).toInt()].id
                store.update(TemplateSelect(id, 9))
                dialog.dismiss()
                return Unit
            }
            20 -> {
                val ownerOf = target as Function1<Any?, Any?>
                val company = payload as String
                val conflict = p1 as CompanyConflict
                val field = conflict.field
                // The owner name comes from the supplied lookup function; null or blank falls back
                // to "another company".
                val owner = ownerOf.invoke(field) as String?
                val valueName = conflict.valueName
                val label = conflict.label
                // Example: blank label, field "tax_code", blank value name and record company,
                // company "North", null owner gives "...created in North, but the tax code belongs
                // to another company...".
                val what = (if (label.isBlank()) field.replace('_', ' ') else label).lowercase()
                // A non-blank value name is added after the field name in curly quotes, with a
                // leading space.
                val quoted = if (!valueName.isBlank()) " \u201C$valueName\u201D" else ""
                val from = if (!conflict.recordCompany.isBlank()) conflict.recordCompany else company
                val ownerName = if (owner == null || owner.isBlank()) "another company" else owner
                return "This record would be created in $from, but the $what$quoted belongs to $ownerName. Choose a $what of $from (or one that is shared by all companies), or switch the company at the top."
            }
            21 -> {
                val session = target as ScrollSession
                val request = payload as e0_2
                val shot = p1 as Screenshot
                val image = shot.image
                // A null or empty image shows the error, or a default message, and asks for
                // another capture under the same request.
                if (image == null || image.isEmpty()) {
                    session.host.showMessage(shot.error ?: "Nothing could be captured on this screen.")
                    session.state = SessionState.WAITING_FOR_SCROLL
                    session.host.requestCapture(request)
                } else {
                    val engine = session.engine
                    val text = shot.text
                    // Everything about pendingRequest is read and changed under engine.lock, so
                    // another capture cannot clear or replace it in the middle of this check.
                    val outcome = synchronized(engine.lock) {
                        val active = engine.pendingRequest
                        // The result is accepted only when the pending request's c matches this
                        // request's c; any other pending request gives the NOT_WAITING result
                        // below.
                        val matches = active != null && (active.c as String) == (request.c as String)
                        val result = if (!matches) {
                            null
                        } else {
                            // The shot is processed only while the pending request's b is later
                            // than the current time.
                            if (active!!.b > System.currentTimeMillis()) {
                                engine.process(text, image, engine.options, System.currentTimeMillis(), false).also { s ->
                                    // keep waiting only while the same screen is captured again without an error
                                    if (s.error != null || s.status != CaptureStatus.DUPLICATE_IMAGE) {
                                        engine.pendingRequest = null
                                    }
                                }
                            } else {
                                null
                            }
                        }
                        result ?: run {
                            // The pending request is cleared here only when its b has already
                            // passed; a pending request with a different c is left in place.
                            if (active != null && active.b <= System.currentTimeMillis()) {
                                engine.pendingRequest = null
                            }
                            CaptureResult(CaptureStatus.NOT_WAITING, "This capture was not expected any more. Tap Add another screen again.")
                        }
                    }
                    // A duplicate status keeps the session open and requests another capture with
                    // the same request object.
                    if (outcome.status == CaptureStatus.DUPLICATE_IMAGE) {
                        session.host.showMessage(outcome.message)
                        session.state = SessionState.WAITING_FOR_SCROLL
                        session.host.requestCapture(request)
                    } else {
                        // Any other status ends the session; the sheet is hidden only when the
                        // overlay is not suppressed and a sheet is open.
                        session.state = SessionState.DONE
                        session.activeRequest = null
                        val overlay = session.host.overlay
                        if (!overlay.suppressed) {
                            val screen = overlay.owner.screen
                            if (screen.sheet != null) {
                                screen.hideSheet()
                            }
                        }
                        session.host.showMessage(outcome.message)
                        // onResult is called last, after the state, the sheet and the message have
                        // been updated.
                        session.onResult.invoke(outcome)
                    }
                }
                return Unit
            }
            else -> {
                val value = target as FieldCapture?
                val field = payload as String
                val state = p1 as FieldRegistry
                val overrides = state.overrides
                // A null capture removes the field's override; otherwise map plus adds or replaces
                // it.
                return state.copy(overrides = if (value == null) overrides - field else overrides + Pair(field, value))
            }
        }
    }
}
