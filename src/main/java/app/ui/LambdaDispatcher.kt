/*
 * Implements a single one-argument callback whose body is picked by the integer kind fixed at
 * construction. ctx holds whatever the caller captured, and v1 is the value passed at call time.
 * Each branch casts ctx and v1 to the types it expects, so a dispatcher must be invoked only with
 * the argument type its kind was built for; a mismatched cast throws ClassCastException. Most
 * branches perform a side effect, such as writing a preference, updating a screen or registering a
 * listener, and return Unit. Others compute a value: a label, a copied state, a Boolean, a lead
 * row or a ranked list of duplicate-record rows built by branch 7.
 */
package app.ui

import android.content.Context

import androidx.emoji2.text.p_2

import app.capture.actions.ActionItem
import app.capture.actions.ActionLauncher
import app.activity3.AgendaData
import app.activity3.CalendarEvent
import app.calls.CallLookup
import app.calls.OdooModelSource
import app.calls.ResultKind
import app.calls.SalesTeamService
import app.calls.StateTransform
import app.rpc.OdooJson as FieldAccess
import outbox.SendRunner
import app.events.TwoArg
import device.GuideStep
import app.filter.LoadRequest
import app.capture.model.ContactMatch
import app.odoo.FieldKind
import app.capture.model.FieldSpec2
import app.capture.model.FieldType
import app.capture.model.ModelInfo
import app.capture.model.OdooClient
import app.capture.model.DupeMatch as RecordRow
import app.odoo.RecordRowComparator
import app.capture.model.SessionManager
import app.capture.model.ShortcutSpec
import app.odoo.sync.ActionResult
import app.odoo.sync.CtxState
import app.odoo.sync.RecordKind
import app.activity2.LeadRow
import overlay.ExistingRecordsView
import overlay.PanelScreen
import overlay.ItemCard as ResultPanelView
import app.company.CompanyContext
import app.company.AskMode as UsageState
import app.filter.InsightsManager
import app.home.InsightsScreen
import app.tasks2.ActionRunnable
import app.util.DispatchComparator
import app.ui3.ThemedViews
import app.widgets.ValueExtractor

import com.synoria.capture.assist.TextHelpers
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.actions.ActionSheetActivity

import org.json.JSONArray
import org.json.JSONObject

// Single Function1 whose behaviour is chosen by [kind]; [ctx] is the captured value.
class LambdaDispatcher(
    val kind: Int,
    val ctx: Any?
) : Function1<Any?, Any?> {

    /**
     * Builds a kind-24 dispatcher that captures only the RecordKind, so invoking it registers a
     * reducer for that kind.
     */
    constructor(screen: PanelScreen, kind: RecordKind) : this(24, kind)

    /**
     * Any kind outside 0 to 28 falls through to the final branch, which expects a LoadRequest as
     * ctx.
     */
    override fun invoke(v1: Any?): Any? = when (kind) {
        0 -> run {
            val page = ctx as SettingsSection
            val context: Context = page.context
            // Only the value 1 turns the standard foreground notification on; 0 or any other
            // integer turns it off.
            val on = v1 as Int == 1
            context.applicationContext.getSharedPreferences("oqc_notif", 0).edit()
                .putBoolean("fg_standard", on).apply()
            // Notify a running overlay so the notification flips live.
            OverlayService.instance?.updateNotification()
            page.refresh()
            Unit
        }
        1 -> {
            val f = ctx as FormWidget
            val resolved = v1 as String
            // Returns "suggested" when the resolved value equals either suggestion key and
            // "extracted" otherwise; a value matching only secondaryKey still yields "suggested".
            if (resolved == f.suggestion.primaryKey || resolved == f.suggestion.secondaryKey) "suggested" else "extracted"
        }
        2 -> {
            val step = ctx as OnboardingStep
            val s = v1 as TrackerState
            // Returns a new state moved to the captured step; copy leaves the incoming state
            // untouched.
            s.copy(current = step)
        }
        3 -> {
            val fields = ctx as SetupMode
            val s = v1 as TrackerState
            // Marks METHOD as skipped and records the chosen mode in one copy, so both changes
            // appear together.
            s.copy(
                skipped = s.skipped + OnboardingStep.METHOD,
                method = fields
            )
        }
        4 -> {
            val path = ctx as ActionDispatcher4
            v1 as String
            // The string argument is only type-checked; the captured action runs without it.
            path()
            Unit
        }
        5 -> {
            val svc = ctx as SalesTeamService
            val model = v1 as String
            // Fetches field definitions for the model name passed in, through the service's
            // client.
            svc.client.getModelFields(model)
        }
        6 -> {
            val values = ctx as Map<String, Any?>
            val v = v1 as FieldSpec2
            // Applies the field's action to the captured values; the result must be a CharSequence
            // or the cast throws.
            v.action(values) as CharSequence
        }
        7 -> run {
            val mi = ctx as ModelInfo
            val extracted = v1 as Map<String, Any?>

            val contactKeys = ContactMatch.contactFields
            val state = SessionManager.getState()
            val iconName = mi.iconUrl
            val modelDef = mi.description
            // The description serves as the model name for every lookup below, so without one no
            // search is attempted.
            if (modelDef == null) return@run emptyList<RecordRow>()

            // Resolve fields per model
            val specs: List<ShortcutSpec> = when (mi.id) {
                "lead" -> listOf(
                    ShortcutSpec("e-mail",
                        FieldKind.EMAIL,
                        java.util.Collections.singletonList("email_from"),
                        ValueExtractor(15)
                    ),
                    ShortcutSpec("phone",
                        FieldKind.PHONE,
                        listOf("phone", "mobile"),
                        ValueExtractor(20)
                    ),
                    ShortcutSpec("company",
                        FieldKind.TEXT,
                        java.util.Collections.singletonList("partner_name"),
                        ValueExtractor(21)
                    ),
                    ShortcutSpec("title",
                        FieldKind.TEXT,
                        java.util.Collections.singletonList("name"),
                        ValueExtractor(22)
                    )
                )
                "contact" -> listOf(
                    ShortcutSpec("e-mail",
                        FieldKind.EMAIL,
                        java.util.Collections.singletonList("email"),
                        ValueExtractor(23)
                    ),
                    ShortcutSpec("phone",
                        FieldKind.PHONE,
                        listOf("phone", "mobile"),
                        ValueExtractor(24)
                    ),
                    ShortcutSpec("name",
                        FieldKind.TEXT,
                        java.util.Collections.singletonList("name"),
                        ValueExtractor(25)
                    )
                )
                "ticket" -> listOf(
                    ShortcutSpec("e-mail",
                        FieldKind.EMAIL,
                        java.util.Collections.singletonList("partner_email"),
                        ValueExtractor(19)
                    )
                )
                "task" -> listOf(
                    ShortcutSpec("title",
                        FieldKind.TEXT,
                        java.util.Collections.singletonList("name"),
                        ValueExtractor(18)
                    )
                )
                "applicant" -> listOf(
                    ShortcutSpec("e-mail",
                        FieldKind.EMAIL,
                        java.util.Collections.singletonList("email_from"),
                        ValueExtractor(26)
                    ),
                    ShortcutSpec("phone",
                        FieldKind.PHONE,
                        listOf("partner_phone", "partner_mobile"),
                        ValueExtractor(16)
                    ),
                    ShortcutSpec("candidate",
                        FieldKind.TEXT,
                        java.util.Collections.singletonList("partner_name"),
                        ValueExtractor(17)
                    )
                )
                else -> mi.fields.map { f ->
                    ShortcutSpec(
                        f.label,
                        if (f.type == FieldType.PHONE) FieldKind.PHONE else FieldKind.TEXT,
                        java.util.Collections.singletonList(f.id),
                        f.action
                    )
                }
            }

            // Keep specs whose value extractor produces a non-blank phrase
            val activeSpecs = specs.filter { !it.callback(extracted).isBlank() }
            // With no non-blank extracted value there is nothing to search for, so no request is
            // made.
            if (activeSpecs.isEmpty()) return@run emptyList<RecordRow>()

            // These definitions decide which candidate field names are used; names the model lacks
            // are dropped throughout, so the domain, the requested fields and the scoring only
            // touch existing fields.
            val fieldDefs = state.getModelFields(modelDef)
            // Company handling is on only when active companies are known and the model has
            // company_id; otherwise the active id stays 0, which disables the other-company check
            // further down.
            val hasCompany = CompanyContext.getActiveCompanies() != null && fieldDefs.has("company_id")
            val activeCompanyId = if (hasCompany) CompanyContext.getCompanyId() else 0

            // Build search domain: any condition matches (OR)
            val orClauses = mutableListOf<JSONArray>()
            // Each spec adds one clause per field the model has; for example, a lead phone spec
            // adds clauses for both phone and mobile.
            activeSpecs.forEach { spec ->
                val value = spec.callback(extracted)
                val present = spec.items.filter { fieldDefs.has(it) }
                present.forEach { field ->
                    when (spec.kind) {
                        // Phone values become the pattern from phoneLikePattern; when that returns
                        // null, the field adds no clause.
                        FieldKind.PHONE -> ContactMatch.phoneLikePattern(value)?.let { g ->
                            orClauses.add(FieldAccess.jsonArray(field, "=ilike", g))
                        }
                        else -> {
                            // Backslash is escaped first so the escapes added for % and _ are not
                            // doubled, which makes =ilike a case-insensitive whole-value
                            // comparison; for example, 50%_off is sent as 50\%\_off.
                            val escaped = value.trim()
                                .replace("\\", "\\\\")
                                .replace("%", "\\%")
                                .replace("_", "\\_")
                            orClauses.add(FieldAccess.jsonArray(field, "=ilike", escaped))
                        }
                    }
                }
            }
            // If no active spec had a usable field, or no phone pattern came back, the search is
            // skipped.
            if (orClauses.isEmpty()) return@run emptyList<RecordRow>()

            val domain = JSONArray()
            // Domains use prefix notation, so n clauses need n-1 leading "|" operators: three
            // clauses give |, |, c1, c2, c3, meaning c1 OR c2 OR c3.
            for (i in 0 until orClauses.size - 1) {
                domain.put("|")
            }
            orClauses.forEach { domain.put(it) }

            // Requested fields
            val requestedFields = (listOfNotNull(iconName) + mi.dupes + contactKeys).distinct()
            // Only requested fields the model defines are kept; this list also feeds the body
            // snippet of each row.
            val present = requestedFields.filter { fieldDefs.has(it) }
            // The matched fields are fetched too, so each record's values can be compared with the
            // extracted ones.
            val extraFields = activeSpecs.flatMap { it.items }
                .filter { fieldDefs.has(it) }

            val activeField = if (fieldDefs.has("active")) "active" else null
            val companyField = if (hasCompany) "company_id" else null
            val writeDateField = if (fieldDefs.has("write_date")) "write_date" else null

            // display_name comes first, and distinct keeps the first occurrence, so repeats among
            // the optional, present and extra fields are dropped.
            val fieldsList = (
                listOf("display_name")
                    .plus(listOfNotNull(activeField, writeDateField, companyField))
                    .plus(present)
                    .plus(extraFields)
            ).distinct()

            // Newest edits come first when write_date exists, with id as the tie-breaker;
            // otherwise no order is sent.
            val order = if (fieldDefs.has("write_date")) "write_date desc, id desc" else null
            // active_test=false so archived records surface and can be shown as "archived".
            val searchContext = if (hasCompany)
                // The company variant serialises and re-parses the object before adding mco_scope,
                // giving a separate JSONObject that carries both keys.
                FieldAccess.jsonObject("active_test" to false).toString()
                    .let { JSONObject(it).put("mco_scope", "all") }
            else
                FieldAccess.jsonObject("active_test" to false)
            // At most 25 records are fetched; after scoring and sorting, at most five rows are
            // returned.
            val records = state.searchRead(modelDef, domain, fieldsList, 25, order, searchContext)

            // Each record becomes a row or null, and nulls are removed before sorting.
            val chosenRows = (0 until records.length()).map { i ->
                val rec = records.getJSONObject(i)
                // A record counts as archived only when the model has active and the value is
                // exactly false.
                val archived = fieldDefs.has("active") && rec.opt("active") == false

                // Match level per spec: 2 = same value, 1 = similar value, 0 = no match
                val matchedBy = mutableListOf<String>()
                var strongMatch = false
                // Each spec is scored again against this record; a spec whose record values are
                // all blank or absent scores 0.
                for (spec in activeSpecs) {
                    val value = spec.callback(extracted)
                    val recValues = spec.items.filter { fieldDefs.has(it) }
                        .map { field -> ContactMatch.displayValue(rec.opt(field)) }
                        .filter { !it.isBlank() }
                    val level = when (spec.kind) {
                        // E-mail needs an exact match after trimming, ignoring case, so it only
                        // ever scores 2 or 0.
                        FieldKind.EMAIL ->
                            if (recValues.any { it.trim().equals(value.trim(), ignoreCase = true) }) 2 else 0
                        // Phone takes the best level across the record's phone fields; for
                        // example, phone scoring 1 and mobile scoring 2 gives 2.
                        FieldKind.PHONE ->
                            recValues.maxOfOrNull { ContactMatch.phoneMatchLevel(value, it) } ?: 0
                        FieldKind.TEXT ->
                            if (recValues.any { ContactMatch.normalizeText(it) == ContactMatch.normalizeText(value) }) 2 else 0
                    }
                    if (level == 1) {
                        matchedBy.add("Similar ${spec.name}")
                    } else if (level == 2) {
                        matchedBy.add("Same ${spec.name}")
                        // Only e-mail or phone equality makes a strong match; a same name or title
                        // is listed but never strong.
                        if (spec.kind != FieldKind.TEXT) strongMatch = true
                    }
                }

                // A record returned by the search that matches no spec here is dropped.
                if (matchedBy.isEmpty()) return@map null

                val recordId = rec.getInt("id")
                // The label falls back from display_name to the field named by iconName (or name
                // when iconName is null), then to text built from the id and "#".
                val displayName = ContactMatch.displayValue(rec.opt("display_name")).let {
                    if (it.isBlank()) ContactMatch.displayValue(rec.opt(iconName ?: "name")) else it
                }.ifBlank { TextHelpers.concatIntAndString(recordId, "#") }

                // The snippet joins the other requested values with " · ", leaving out blanks,
                // repeats and any value equal to the display name.
                val bodySnippet = present.filter { it != iconName }.map { f ->
                    ContactMatch.displayValue(rec.opt(f))
                }.filter { it.isNotBlank() && it != displayName }.distinct().joinToString(" · ")

                // company_id is read as an [id, name] array; any other shape leaves rowCompany
                // null.
                val companyId = rec.opt("company_id") as? JSONArray
                val rowCompany = companyId?.let { arr ->
                    Pair(arr.optInt(0), arr.optString(1))
                }
                // A row is in another company only when both ids are positive and differ; for
                // example, active company 1 and row [3, "B"] adds "In B" to matchedBy.
                val inOtherCompany = hasCompany && rowCompany != null && rowCompany.first > 0
                        && activeCompanyId > 0
                        && rowCompany.first != activeCompanyId
                if (inOtherCompany) {
                    matchedBy.add("In ${rowCompany!!.second}")
                }

                val label = TextHelpers.concatTwoPlain(displayName, if (archived) " (archived)" else "")
                // Archived rows and rows from another company are never strong, even with an
                // e-mail or phone match.
                val strong = strongMatch && !archived && !inOtherCompany
                // Company id 0 is passed when the row has no company.
                val recordKey = state.recordUrl(recordId, rowCompany?.first ?: 0, modelDef)

                RecordRow(
                    modelDef,
                    recordId,
                    label,
                    bodySnippet,
                    archived,
                    strong,
                    recordKey,
                    matchedBy,
                    rowCompany?.first ?: 0,
                    rowCompany?.second ?: "",
                    inOtherCompany
                )
            }.filterNotNull()
            // Rows are ordered by DispatchComparator wrapping RecordRowComparator, then cut to
            // five.
            chosenRows
                .sortedWith(DispatchComparator(2, RecordRowComparator()))
                .take(5)
        }
        8 -> {
            val cb = ctx as OdooSession
            // Shows the given string as a toast through the captured session's feedback.
            cb.feedback.showToast(v1 as String)
            Unit
        }
        9 -> {
            val p = ctx as TaskPanel
            // The integer is used as an index into the ViewMode values; a value outside that range
            // throws.
            val mode = ViewMode.values()[v1 as Int]
            p.viewMode = mode
            // The poller runs after the mode is set and is skipped when env has none.
            p.env.poller?.run()
            Unit
        }
        10 -> {
            val event = ctx as CalendarEvent
            val src = v1 as AgendaData
            // Returns a copy with every meeting whose id equals the captured event's id removed;
            // all other fields pass through unchanged.
            AgendaData(
                userId = src.userId,
                timeZone = src.timeZone,
                overdueCount = src.overdueCount,
                doneCount = src.doneCount,
                userName = src.userName,
                activities = src.activities,
                doneActivities = src.doneActivities,
                meetings = src.meetings.filter { it.id != event.id },
                tasks = src.tasks,
                notes = src.notes
            )
        }
        11 -> {
            val page = ctx as PlanScreen
            // Same index rule for PlanTab; the header, when present, shows the tab's description
            // before the plan is rendered again.
            val tab = PlanTab.values()[v1 as Int]
            page.tab = tab
            page.headerText?.setText(tab.description)
            page.renderPlan()
            Unit
        }
        12 -> {
            val env = ctx as p_2
            // Same index rule for ConnectionMode; afterwards the poller of the OdooSession reached
            // through the captured object runs, if one is set.
            val mode = ConnectionMode.values()[v1 as Int]
            env.e = mode
            (env.d_2 as OdooSession).poller?.run()
            Unit
        }
        13 -> {
            val picker = ctx as RecordSearchPanel
            val key = v1 as String
            // A key equal to the current model, or not found among picker.models, is ignored, so
            // nothing is restyled or reset.
            if (key != picker.selectedModel) {
                if (picker.models.any { it.first == key }) {
                    picker.selectedModel = key
                    // Every chip is restyled so that only the chip for the new model shows as
                    // selected.
                    picker.chips.forEach { (k, btn) ->
                        ThemedViews.applyButtonStyle(btn, k == picker.selectedModel, true)
                    }
                    picker.modelPicker?.apply {
                        current = picker.selectedModel
                        expanded = false
                        rebuildOptions()
                    }
                    // reset runs last, after the selection and the model picker already reflect
                    // the new key.
                    picker.reset()
                }
            }
            Unit
        }
        14 -> {
            val entry = ctx as TextFormField
            entry.text = v1 as String
            entry.reset()
            Unit
        }
        15 -> {
            val page = ctx as SettingsPage
            val query = v1 as String
            page.query = query
            // Guides and list are rebuilt only once the list holder exists; before that, only the
            // query is stored.
            if (page.listHolder != null) {
                page.buildGuides()
                page.refreshList()
            }
            Unit
        }
        16 -> {
            val flow = ctx as CreateFlowController
            val capturedName = flow.pendingName as String
            val nowSet = v1 as Boolean
            // The captured name is written only when the flag turned true and the name is not
            // blank; with no form or no record, nothing happens.
            if (nowSet && capturedName.isNotBlank()) {
                (flow.form as FormWidget?)?.getRecord()?.also { entry ->
                    entry.collectChanged(mapOf("name" to capturedName), FieldValueMapper(24), false)
                    (flow.form as FormWidget?)?.refresh()
                }
            }
            Unit
        }
        17 -> {
            val rn = ctx as SendRunner
            // Returns whether the given id is already in the runner's sent collection.
            rn.sent.contains(v1 as String)
        }
        18 -> {
            val item = ctx as ActionItem
            val overlay = v1 as OverlayService
            // Opens the shared overlay with empty text and source Manual, defaulting to the lead
            // type when the item has none.
            overlay.showShared("", null, "Manual", item.typeId ?: "lead")
            Unit
        }
        19 -> {
            val switchCtx = ctx as SetupGuidePage
            val choice = v1 as Int
            val context = switchCtx.context
            // Choice 0 enables the selection sheet; any other choice disables it.
            val enableSheet = choice == 0
            // A failed preference write is swallowed, and the page still refreshes.
            runCatching {
                context.getSharedPreferences("oqc_actions", 0)
                    .edit()
                    .putBoolean("selection_sheet", enableSheet)
                    .apply()
            }
            switchCtx.refresh()
            Unit
        }
        20 -> {
            val activity = ctx as ActionSheetActivity
            val item = v1 as ActionItem
            // Launches the chosen action with the activity's text and source, using the
            // application context.
            ActionLauncher.launch(
                activity.applicationContext,
                item,
                activity.text,
                activity.source
            )
            Unit
        }
        21 -> {
            val callback = ctx as ItemSelectionListener
            val remember = v1 as Boolean
            // true maps to ALWAYS and false to WHEN_UNSURE.
            callback(if (remember) UsageState.ALWAYS else UsageState.WHEN_UNSURE)
            Unit
        }
        22 -> {
            val form = ctx as SetupGuidePage
            val guideStep = v1 as GuideStep
            // Returns 0 for the step matching the page's selection and 1 for every other step.
            if (guideStep.key == form.selection) 0 else 1
        }
        23 -> {
            val panel = ctx as ResultPanelView
            val result = v1 as ActionResult
            // The result is handled inside an ActionRunnable posted through the panel, not inline
            // in this call.
            panel.post(ActionRunnable(panel, 2, result))
            Unit
        }
        24 -> {
            val kind = ctx as RecordKind
            val isCreate = v1 as Boolean
            // Registers with PanelScreen a reducer built from the create flag and the captured
            // kind.
            PanelScreen.registerListener(ReducerFunction(isCreate, kind, 4))
            Unit
        }
        25 -> {
            val screen = ctx as PanelScreen
            val step = v1 as Int
            // The step listener is registered before the records panel is built.
            PanelScreen.registerListener(StateTransform(step, 15))
            screen.buildRecordsPanel()
            Unit
        }
        26 -> {
            val list = ctx as ExistingRecordsView
            v1 as CtxState
            // The new state is only type-checked; the list re-renders without it.
            list.render()
            Unit
        }
        27 -> {
            val cl = ctx as OdooClient
            val num = v1 as String
            // A new lookup is built on each call; the branch returns the first open LEAD match as
            // a LeadRow, or null when there is none.
            val classifier = CallLookup(OdooModelSource(cl, false))
            val r3 = classifier.lookup(num)
            r3.matches
                .firstOrNull { it.kind == ResultKind.LEAD && it.open }
                ?.let { e2 ->
                    val fresh = e2.title.ifBlank { e2.name }
                    LeadRow(e2.recordId, fresh, e2.name, e2.stage, num, null)
                }
        }
        28 -> {
            val screen = ctx as InsightsScreen
            val isOn = v1 as Boolean

            // Posts the new on/off value to the insights store, then forces the screen to refresh.
            InsightsManager.store.post(TwoArg(8, isOn))
            screen.refresh(true)
            Unit
        }
        else -> {
            val lr = ctx as LoadRequest
            val newComputer = v1 as String
            // Connects using the given string and returns whatever connect returns.
            lr.connection.connect(newComputer)
        }
    }
}
