package app.ui

import android.content.Context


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
import device.GuideStep
import app.capture.model.ContactMatch
import app.odoo.FieldKind
import app.capture.model.FieldSpec2
import app.capture.model.ModelInfo
import app.capture.model.OdooClient
import app.ui.RecordRow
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
import app.tasks2.ActionRunnable
import app.ui3.ThemedViews
import app.capture.model.ValueExtractor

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
     * The screen argument is not kept; this builds dispatcher kind 24 with the record kind as ctx.
     */
    constructor(screen: PanelScreen, kind: RecordKind) : this(24, kind)

    /**
     * Each branch casts ctx and v1 to the types it expects, so a mismatched pairing throws
     * ClassCastException.
     */
    override fun invoke(v1: Any?): Any? = when (kind) {
        0 -> run {
            val page = ctx as SettingsSection
            val context: Context = page.context
            // Only the value 1 turns the flag on; any other Int turns it off.
            val on = v1 as Int == 1
            context.applicationContext.getSharedPreferences("oqc_notif", 0).edit()
                .putBoolean("fg_standard", on).apply()
            // Notify a running overlay so the notification flips live.
            OverlayService.instance?.updateNotification()
            page.refresh()
            Unit
        }
        2 -> {
            val step = ctx as OnboardingStep
            val s = v1 as TrackerState
            s.copy(current = step)
        }
        3 -> {
            val fields = ctx as SetupMode
            val s = v1 as TrackerState
            s.copy(
                skipped = s.skipped + OnboardingStep.METHOD,
                method = fields
            )
        }
        4 -> {
            val path = ctx as ActionDispatcher4
            v1 as String
            path()
            Unit
        }
        5 -> {
            val svc = ctx as SalesTeamService
            val model = v1 as String
            svc.client.getModelFields(model)
        }
        6 -> {
            val values = ctx as Map<String, Any?>
            val v = v1 as FieldSpec2
            v.action(values) as CharSequence
        }
        8 -> {
            val cb = ctx as OdooSession
            cb.host.showMessage(v1 as String, null)
            Unit
        }
        9 -> {
            val p = ctx as TaskPanel
            // v1 is an enum ordinal, and an out-of-range value throws.
            val mode = ViewMode.values()[v1 as Int]
            p.viewMode = mode
            p.env.poller?.run()
            Unit
        }
        10 -> {
            val event = ctx as CalendarEvent
            val src = v1 as AgendaData
            // Everything is copied unchanged except meetings, which drops the entry with the
            // event's id.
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
            val tab = PlanTab.values()[v1 as Int]
            page.tab = tab
            page.headerText?.setText(tab.description)
            page.renderPlan()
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
            if (page.listHolder != null) {
                page.buildGuides()
                page.refreshList()
            }
            Unit
        }
        17 -> {
            val rn = ctx as SendRunner
            rn.sent.contains(v1 as String)
        }
        18 -> {
            val item = ctx as ActionItem
            val overlay = v1 as OverlayService
            // Opens with empty text, source "Manual", and type "lead" when the item has no typeId.
            overlay.showShared("", null, "Manual", item.typeId ?: "lead")
            Unit
        }
        19 -> {
            val switchCtx = ctx as SetupGuidePage
            val choice = v1 as Int
            val context = switchCtx.context
            // Choice 0 enables the selection sheet, and any other choice disables it.
            val enableSheet = choice == 0
            // A failure writing the preference is swallowed, and the page still refreshes.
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
            // true maps to ALWAYS and false maps to WHEN_UNSURE.
            callback(if (remember) UsageState.ALWAYS else UsageState.WHEN_UNSURE)
            Unit
        }
        22 -> {
            val form = ctx as SetupGuidePage
            val guideStep = v1 as GuideStep
            // Returns 0 for the currently selected step and 1 for every other step.
            if (guideStep.key == form.selection) 0 else 1
        }
        23 -> {
            val panel = ctx as ResultPanelView
            val result = v1 as ActionResult
            panel.post(ActionRunnable(panel, 2, result))
            Unit
        }
        24 -> {
            val kind = ctx as RecordKind
            val isCreate = v1 as Boolean
            PanelScreen.registerListener(ReducerFunction(isCreate, kind, 4))
            Unit
        }
        25 -> {
            val screen = ctx as PanelScreen
            val step = v1 as Int
            PanelScreen.registerListener(StateTransform(step, 15))
            screen.buildRecordsPanel()
            Unit
        }
        26 -> {
            val list = ctx as ExistingRecordsView
            v1 as CtxState
            list.render()
            Unit
        }
        27 -> {
            val cl = ctx as OdooClient
            val num = v1 as String
            val classifier = CallLookup(OdooModelSource(cl, false))
            val r3 = classifier.lookup(num)
            // Only the first open lead is used; when there is none, the result is null.
            r3.matches
                .firstOrNull { it.kind == ResultKind.LEAD && it.open }
                ?.let { e2 ->
                    val fresh = e2.title.ifBlank { e2.name }
                    LeadRow(e2.recordId, fresh, e2.name, e2.stage, num, null)
                }
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
