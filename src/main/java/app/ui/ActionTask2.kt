/*
 * Carries out one of many small UI actions, picked by the integer kind passed with a receiver and
 * a payload, when the object is invoked as a no-argument function. Each branch casts the receiver
 * and payload to the types it expects and then drives a screen, panel, page or navigator: setup
 * steps, capture form type selection, task list binding, rule fixes, stage moves and page routing.
 * Kind values map one to one onto branches, and any value above 28 falls through to opening a page
 * built by the receiver. The caller must pair each kind with matching receiver and payload types,
 * or a cast fails at run time.
 */
package app.ui

import accounts.AccountState
import actions.Callback
import actions.CoroutineAction
import actions.EmptyScreen
import app.calls.DispatchRunnable as DelayedAction
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.provider.Settings
import android.widget.EditText
import android.widget.FrameLayout
import captures.CaptureDraft
import com.synoria.capture.google.TasksConsentActivity
import com.synoria.capture.ui.OdooLoginActivity
import drafts.DraftResult
import app.sections.SectionOpener as Navigator2
import editors.NavigatorRef
import entries.ActivityEntry
import app.ui.Navigator as AppNavigator
import app.ui.SettingsGroup as BindingFactory
import app.ui.SettingsIndex as FactoryRegistry
import app.ui.SettingsSection as ResolvedShortcut
import editors.RuleEditor
import app.rules.RuleValidator
import app.menu.FilterMode
import app.tasks2.GTaskList
import app.util.QuickCreateMenus
import helpers.FieldLookup
import helpers.ShareInbox
import helpers.StageLoader
import helpers.StoredValues
import items.SessionItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import notes.Snippet
import org.json.JSONObject
import app.capture.model.OdooModels
import app.capture.model.OdooAddress
import app.rules.CaptureActions as Debouncer
import app.ui.ActivityListBuilder as ActivityPresenter
import app.rules.Finding
import app.rules.Fix
import rules.RuleJson
import rules.RuleStore
import schema.SchemaCache
import session.ActiveSession
import app.form.AppSettings
import app.odoo.sync.StageOption
import app.feedback.CheckmarkView
import app.ui3.LabeledEditField
import app.ui3.SettingsRow
import java.time.Instant
import kotlin.jvm.internal.Ref

/**
 * Holds a receiver and payload of any type so that one class can serve every action; the kind
 * alone decides how both are read.
 */
class ActionTask2(
    val receiver: Any?,
    val kind: Int,
    val payload: Any?
) : () -> Unit {

    /**
     * Accepts the payload first and the setup screen second, then reorders them into the primary
     * constructor's receiver, kind, payload order.
     */
    constructor(payload: Any?, setup: SetupScreen, kind: Int) : this(setup, kind, payload)

    /** Runs the action to its end (the extraction search finishes its progress this way). */
    fun finish() = invoke()

    /**
     * Dispatches on kind; unchecked casts are needed because function types and generic
     * collections cannot be checked at run time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            // Validates the typed server address and starts login only when normalization
            // succeeds; a failure message from the exception is shown on the field, with a fixed
            // fallback text when the exception has none.
            0 -> {
                val setup = receiver as SetupScreen
                val field = payload as LabeledEditField
                val text = field.text
                val result: Pair<String?, String?> = try {
                    Pair(OdooAddress.normalize(text), null)
                } catch (e: Exception) {
                    Pair(null, e.message ?: "This does not look like a web address.")
                }
                val (url, error) = result
                // Clearing the field error before launching removes a message left by an earlier
                // failed attempt.
                if (url == null) {
                    field.error = error
                } else {
                    field.error = null
                    OdooLoginActivity.launchLogin(setup.context, url, false)
                }
            }
            // Without the overlay permission the setup returns to the permissions step; otherwise
            // it goes back and shows any non-empty message returned from starting the capture.
            1 -> {
                val setup = receiver as SetupScreen
                val checker = payload as PermissionChecker
                setup.m.update(MappingFunction(8))
                if (!Settings.canDrawOverlays(checker.context)) {
                    setup.goToStep(SetupStep.PERMISSIONS)
                    setup.host.setTitle("Allow \"Display over other apps\" first.")
                } else {
                    val startCaptureFromOverlay = PermissionUtils.startCaptureFromOverlay(setup.context)
                    setup.host.back()
                    if (startCaptureFromOverlay.length > 0) {
                        setup.host.setTitle(startCaptureFromOverlay)
                    }
                }
            }
            // The row is held in a Ref, so it must have been set before this runs; an unset row
            // raises the same exception a lateinit property would.
            2 -> {
                val pickRow = payload as Ref.ObjectRef<*>
                val setup = receiver as SetupScreen
                val row = pickRow.element
                    ?: throw UninitializedPropertyAccessException("lateinit property pickRow has not been initialized")
                // The label of the model chosen from the menu is handed to a step handler built
                // with the setup screen.
                QuickCreateMenus.showModelMenu(row as SettingsRow) { SetupStepHandler(setup, 3)(it.label) }
            }
            3 -> {
                // A null payload falls back to a dispatcher created for the setup screen.
                val action = payload as (() -> Any?)?
                val setup = receiver as SetupScreen
                (action ?: ActionDispatcher4(8, setup)).invoke()
            }
            4 -> (receiver as SearchPage).setScope(payload as FilterMode)
            // Picks which record type the capture form shows, trying sources in a fixed order and
            // returning from run at the first hit.
            5 -> {
                val host = receiver as CaptureFormPanel
                val result = payload as DraftResult?
                val draft = result?.value as CaptureDraft?
                val company = (draft?.fields?.get("_co") as String?)?.toIntOrNull()
                host.companyPicker.startCapture(company ?: 0)

                val type = run {
                    // Without a draft, recent shared content selects "note" (when the "sh_flow"
                    // setting, which defaults to true, is on), otherwise the pending capture's
                    // type is tried.
                    if (result == null) {
                        // Shared content is only considered for ten minutes after it arrived.
                        val shared = ShareInbox.pending
                        var typeId: String? =
                            if ((if (shared == null || System.currentTimeMillis() - ShareInbox.receivedAt > 600000L) null else shared) != null
                                && AppSettings.prefs().prefs.getBoolean("sh_flow", true)
                            ) "note" else null
                        if (typeId == null) {
                            typeId = host.pendingCapture?.typeId
                        }
                        if (typeId != null) {
                            // A candidate type is used only if the form allows it and it appears
                            // among all known models.
                            val known = if (host.isAllowed(typeId) && OdooModels.allModels().any { it.id == typeId }) typeId else null
                            if (known != null) {
                                return@run OdooModels.findModel(known)
                            }
                        }
                    }
                    // The active session's first item type is consulted only when there is no
                    // draft and no linked record model.
                    if (result == null && host.linkedRecord?.model == null) {
                        val sessionType = runCatching {
                            val session = ActiveSession.current
                            if (session != null && session.state().active) {
                                (session.items().firstOrNull() as SessionItem?)?.typeId
                            } else null
                        }.getOrNull()
                        if (sessionType != null && host.isAllowed(sessionType)) {
                            // An id that OdooModels cannot resolve is ignored here rather than
                            // thrown.
                            val sessionRecordType = runCatching { OdooModels.findModel(sessionType) }.getOrNull()
                            if (sessionRecordType != null) {
                                return@run sessionRecordType
                            }
                        }
                    }
                    // Builds the selectable type options; the last flag is true only when the
                    // profile has a non-blank server address.
                    val options = TypeOptions.build(
                        OdooModels.allModels(),
                        host.typeFilter,
                        host::isAllowed,
                        null,
                        null,
                        !host.profile.serverUrl.isBlank()
                    )
                    // The id map is stored on the form so later lookups by type id can reach these
                    // options.
                    host.optionsById = options.associateBy { it.id }
                    // Without a draft, candidates are tried in order linked model, last used type,
                    // profile suggestions, then "lead", taking the first that is an enabled
                    // option; e.g. with no linked record, lastType "task" disabled and suggestions
                    // ["lead"] enabled, the result is "lead".
                    val typeId = if (result == null) {
                        // The stored last type is skipped whenever a pending capture exists, and
                        // also when it is empty.
                        val allowLast = host.pendingCapture == null
                        val lastType = StoredValues.get("lastType")
                        val linked = host.linkedRecord?.model
                        val suggested: Collection<String> = host.profile.suggested
                        val enabledIds = options.filter { it.enabled }.map { it.id }.toSet()
                        listOfNotNull(
                            linked,
                            if (allowLast && lastType.isNotEmpty()) lastType else null,
                            *suggested.toTypedArray(),
                            "lead"
                        ).firstOrNull { it in enabledIds }
                            ?: options.firstOrNull { it.enabled }?.id
                            ?: "lead"
                    } else {
                        (result.value as CaptureDraft).type
                    }
                    OdooModels.findModel(typeId)
                }
                host.showItem(type)
            }
            6 -> {
                val item = receiver as CaptureFormPanel
                val action = payload as ActionItem
                // The "switch:" prefix is stripped from the command; a command without it is
                // passed to findModel unchanged.
                item.showItem(OdooModels.findModel(action.command.removePrefix("switch:")))
            }
            7 -> {
                val code = payload as String
                val host = receiver as CaptureFormPanel
                val str = host.getInputField().text.toString()
                // Appends the code on a new line after the trimmed text; trimming the whole result
                // means an empty field ends up holding only the code.
                host.getInputField().setText((str.trim() + "\n" + code).trim())
            }
            8 -> {
                val pages = payload as ArrayList<*>
                val host = receiver as CaptureFormPanel
                host.navigateTo(ShortcutRepoPage(pages))
            }
            9 -> {
                val receiverPage = receiver as CaptureFormPanel
                val dest = payload as () -> Any?
                receiverPage.hideOverlays()
                val page = dest() as Page
                receiverPage.navigateTo(page)
            }
            10 -> (receiver as SearchPageEvent).submit(payload as String)
            11 -> {
                val resolved = payload as ResolvedShortcut
                (receiver as (Any?) -> Any?).invoke(resolved.resolve())
            }
            12 -> {
                val dispatcher = payload as Debouncer
                val array = receiver as ActivityPresenter
                // Resets the presenter's progress and status, cancels any running job and removes
                // a pending delayed dispatch from its handler, so neither can update the list
                // after the reset.
                array.progress = 0
                array.statusText = ""
                val job = dispatcher.job as Job?
                job?.cancel(null)
                val dispatch = dispatcher.pending as DelayedAction?
                if (dispatch != null) {
                    (dispatcher.handler as Handler).removeCallbacks(dispatch)
                }
                // The change listener is optional; without one the reset ends silently.
                val attach = array.screen.listener ?: return
                attach.onChange()
            }
            13 -> {
                val act = payload as ActivityEntry
                val array = receiver as ActivityPresenter
                val screen = array.screen
                val recordId = act.recordId
                screen.openRecord(act.model, recordId)
            }
            14 -> {
                val context = receiver as Context
                val googleTasksSetup = payload as TaskPanel
                // Account selection is started first, then the message tells the user to return
                // after picking.
                TasksConsentActivity.pickAccount(context)
                googleTasksSetup.env.host.showMessage("Choose your Google account, then come back here.", null)
            }
            15 -> {
                val array = receiver as TaskPanel
                val status = payload as AccountState
                val permit = status.account
                // The coroutine is launched only when the state carries an account.
                if (permit != null) {
                    array.env.host.scope().launch(block = CoroutineAction(array, permit, null, 13))
                }
            }
            16 -> {
                val array = receiver as TaskPanel
                val google = payload as GTaskList
                val config = array.taskService()
                // Binds the chosen list id, clears the held account, then runs the poller if one
                // is set.
                config.listId = google.id
                array.account = null
                val attach = array.env.poller ?: return
                attach.run()
            }
            17 -> (receiver as EditText).setText((payload as Snippet).text)
            18 -> {
                val array = receiver as RuleEditor
                val applied = payload as ArrayList<*>
                val ruleEngine = array.store as FormatStore
                val catalog = array.checker as RuleValidator
                val merged = LinkedHashMap<String, Any?>()
                val touchedKeys = HashSet<String>()
                // Merges fixes in finding order; e.g. fixes {x,y}, {y,z}, {z} keep the first, skip
                // the second because y is taken, and keep the third, giving {x,y,z}.
                for (finding in catalog.findings()) {
                    val fix = (finding as Finding).fix ?: continue
                    val changes = fix.set
                    // A fix touching a key already changed by an earlier fix is skipped.
                    if (changes.keys.any { touchedKeys.contains(it) }) continue
                    merged.putAll(changes)
                    touchedKeys.addAll(changes.keys)
                }
                // All kept changes are applied in one call, and the message counts the payload
                // list, using "fixes" when it holds more than one.
                ruleEngine.apply(merged)
                array.showResult(
                    "Applied " + applied.size + " formatting fix" + (if (applied.size > 1) "es" else "") + "."
                )
            }
            19 -> {
                val array = receiver as RuleEditor
                val fix = payload as Fix
                (array.store as FormatStore).apply(fix.set)
                array.showResult("Applied: " + fix.label + ".")
            }
            20 -> {
                val array = receiver as RuleEditor
                val finding = payload as Finding
                val catalog = array.checker as RuleValidator
                (catalog.ignored as LinkedHashSet<String>).add(finding.key)
                array.status = "Ignored."
                array.refresh()
            }
            21 -> (receiver as FrameLayout).removeView(payload as CheckmarkView)
            22 -> {
                val array = receiver as RecordPage
                val context = payload as Context
                // Loads the record's stages and passes a callback of kind 24 that carries the
                // context and the page.
                StageLoader.load(array.connection, array.model, array.recordId, Callback(context, 24, array))
            }
            23 -> {
                val array = receiver as RecordPage
                val confirm = payload as StageOption
                val isCurrent = confirm.current
                val label = confirm.name
                val sample = confirm.id
                // Tapping the current stage only collapses the list; other taps are dropped while
                // the page is busy.
                if (isCurrent) {
                    array.expanded = false
                    array.render()
                } else if (!array.isBusy()) {
                    if (!array.stagesLoaded) {
                        array.host.setTitle("Updating the stages from Odoo first")
                    } else {
                        // Closing stages need a second tap before the move runs.
                        val idx = if (!confirm.terminal &&
                            !Regex("(?i)\\b(won|lost|cancel\\w*|done|closed|refused|rejected)\\b").containsMatchIn(label)
                        ) sample else array.pendingStageId
                        // E.g. closing stage id 7 with pending 0: first tap gives ASK and stores
                        // 7, second tap finds 7 == 7 and gives RUN; id 0 always asks, and a move
                        // in progress ignores taps.
                        val decision = if (array.moving) {
                            StageMove.IGNORE
                        } else if (idx == sample && sample != 0) {
                            StageMove.RUN
                        } else {
                            StageMove.ASK
                        }
                        when (decision) {
                            StageMove.ASK -> {
                                array.pendingStageId = sample
                                array.host.setTitle("Tap again to confirm: ".plus(label))
                            }
                            StageMove.RUN -> {
                                // Marking the move as running and clearing the pending id before
                                // launching stops repeated taps from starting a second move.
                                array.moving = true
                                array.pendingStageId = 0
                                array.host.scope().launch(block = CoroutineAction(array, confirm, null, 15))
                            }
                            StageMove.IGNORE -> { }
                        }
                    }
                }
            }
            24 -> {
                val array = receiver as SetupGuidePage
                val context = payload as RawRecord
                val schema = SchemaCache.current()
                val model = context.model
                // Keeps only the record's field names that exist for its model in the current
                // schema, in the record's own order.
                val collection = FieldLookup.fieldsOf(model, schema)
                val nodes = collection.map { it.name }.toSet()
                val part = ArrayList<String>()
                for (str2 in context.fields) {
                    if (nodes.contains(str2)) {
                        part.add(str2)
                    }
                }
                // The set collapses repeated names, and an empty result shows a message instead of
                // updating.
                val top = part.toSet()
                if (top.isEmpty()) {
                    array.host.showMessage("This Odoo has none of those fields.")
                } else if (array.update(Callback(context, 28, top))) {
                    array.selection = model
                    array.host.showMessage("Set: ".plus(context.label))
                    array.refresh()
                }
            }
            25 -> {
                val array = receiver as SmartRulesPanel
                val area = payload as EditText
                val allRules = (array.store as RuleStore).rules()
                val instant = Instant.now()
                val jSONObject = JSONObject()
                // Writes an export object with a format tag, version 1, an ISO-8601 timestamp and
                // the rules, indented by two spaces.
                jSONObject.put("format", "osa.smartRules")
                jSONObject.put("v", 1)
                jSONObject.put("exportedAt", instant.toString())
                jSONObject.put("rules", RuleJson.toJson(allRules))
                val pretty = jSONObject.toString(2)
                area.setText(pretty)
                // The clipboard copy is skipped if the service is unavailable; the text area is
                // filled either way.
                val clip = array.context().getSystemService("clipboard") as? ClipboardManager
                clip?.setPrimaryClip(ClipData.newPlainText("Smart rules", pretty))
                val copiedFeedback = array.statusView
                if (copiedFeedback != null) {
                    // Pluralizes by count, e.g. "1 rule copied." and "3 rules copied.".
                    copiedFeedback.setText(
                        allRules.size.toString() + " rule" + (if (allRules.size != 1) "s" else "") + " copied."
                    )
                }
            }
            26 -> (receiver as SearchPageEvent).submit(payload as String)
            27 -> {
                val box = receiver as BindingFactory
                val bundle = (payload as Navigator2).host as AppNavigator
                // Looks up a page factory by the group's route key; a missing factory or a null
                // page opens nothing.
                val factory = (FactoryRegistry.factories as Map<*, *>)[box.routeKey] as ((AppNavigator) -> Any?)?
                if (factory != null) {
                    val position = factory(bundle) as Page?
                    if (position != null) {
                        bundle.open(position)
                    }
                }
            }
            28 -> {
                val source = (receiver as NavigatorRef).host as AppNavigator
                val route = payload as PageRoute
                // Same lookup as kind 27, but the navigator comes from the receiver and the route
                // key from the payload.
                val factory = (FactoryRegistry.factories as Map<*, *>)[route.routeKey] as ((AppNavigator) -> Any?)?
                var page: Page? = null
                if (factory != null) {
                    page = factory(source) as Page?
                }
                if (page != null) {
                    source.open(page)
                }
            }
            else -> {
                // Any other kind builds a page from the receiver function, or opens an empty
                // screen when the receiver is null.
                val task = receiver as (() -> Any?)?
                val handler = (payload as NavigatorRef).host as AppNavigator
                if (task != null) {
                    handler.open(task() as Page)
                } else {
                    handler.open(EmptyScreen())
                }
            }
        }
    }
}
