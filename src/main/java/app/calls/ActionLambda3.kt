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

import android.content.Context
import android.widget.TextView
import app.capture.model.CaptureOptions
import app.capture.model.DupeMatch
import app.capture.model.IdNameRecord
import app.capture.model.SaveChoice
import app.common.ContactLookup
import app.common.LinkOpener
import app.companies.CompanyPicker
import app.companies.ProjectBoard
import app.companies.ProjectOps
import app.companies.ProjectTask
import app.company.Sessions
import outbox.DraftData
import app.draft.JsonUtils
import app.form.FieldSpec
import app.form.NavPrefs
import app.form.PrefFile
import app.form.SettingsData
import app.loader.ModelLoader
import app.models.ModelCatalog
import app.models.ModelFilter
import app.session.AssignCounter
import app.session.SessionHolder
import app.ui.PickerDialog
import app.settings.LanguagePreference
import app.settings.StoreCodec
import app.state.ListStore
import app.state.LoaderHolder
import app.state.OptionsBinding
import app.state.StateHolder
import app.ui.ActionCallback
import app.ui.ActivityPanel
import app.ui.AdvisorAction
import app.ui.CaptureFormPanel
import app.ui.DefaultsEditor
import app.ui.DupeCheck
import app.ui.FieldToggle
import app.ui.FieldVisibilityPage
import app.ui.LinkPage
import app.ui.ModelFlag
import app.ui.NavigationSettingsPage
import app.ui.OptionsListener
import app.ui.RequiredFieldsEditor
import app.ui.ScreenHost
import app.ui.SectionToggle
import app.ui.SettingSection
import app.ui.ShortcutToggle
import app.shortcuts.ShortcutItem
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * ActionLambda2's kinds no caller builds (all but 2-7, 9, 11-14, 16, 17, 18, 21, 22, 23, 24 and 28 and the recents limit), moved here
 * unchanged.
 */
class ActionLambda3(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val payload: Any?
) : (Any?) -> Any? {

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
            8 -> {
                val panel = target as ActivityPanel
                val picker = payload as CompanyPicker
                val record = arg as IdNameRecord
                // The confirmation text and an ActionCallback that carries the picker and record
                // are handed to the panel together.
                panel.runAction("Assigned to ${record.recordName}.", ActionCallback(picker, record, 0))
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
            15 -> {
                val editor = target as DefaultsEditor
                val values = payload as LinkedHashMap<String, Any?>
                val state = arg as SettingsData
                val model = editor.model
                // Map plus lets the new values replace existing keys. Example: {a=1,b=2} + {b=3}
                // gives {a=1,b=3}, stored under the editor's model.
                return state.copy(defaults = state.defaults + (model to (state.defaultsFor(model) + values)))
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
        }
    }
}
