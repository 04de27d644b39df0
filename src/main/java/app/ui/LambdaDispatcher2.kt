package app.ui

import androidx.emoji2.text.p_2
import app.events.TwoArg
import app.filter.LoadRequest
import app.insights.UsageInsights
import app.home.InsightsScreen
import app.capture.model.ModelInfo
import app.capture.model.FieldSpec2
import app.capture.model.SessionManager
import app.capture.model.ValueExtractor
import app.odoo.RecordRowComparator
import app.util.DispatchComparator
import app.ui3.ThemedViews
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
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
import app.capture.model.OdooClient
import app.ui.RecordRow
import app.capture.model.ShortcutSpec
import app.odoo.sync.ActionResult
import app.odoo.sync.CtxState
import app.odoo.sync.RecordKind
import app.activity2.LeadRow
import overlay.ExistingRecordsView
import overlay.PanelScreen
import app.company.CompanyContext
import app.company.AskMode as UsageState
import app.tasks2.ActionRunnable
import com.synoria.capture.assist.TextHelpers
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.actions.ActionSheetActivity

/**
 * LambdaDispatcher's kinds that nothing builds (1, 12, 13 and the else branch), moved here as they
 * were (4, 7, 16, 19 and 28 are back in LambdaDispatcher); their names FormState.suggestion, the
 * tasks tab's mode (p_2.e, ConnectionMode), RecordPicker's chips and LoadRequest.connection exist
 * nowhere yet.
 */
class LambdaDispatcher2(
    val kind: Int,
    val ctx: Any?
) : Function1<Any?, Any?> {

    override fun invoke(v1: Any?): Any? = when (kind) {
        1 -> {
            val f = ctx as FormState
            val resolved = v1 as String
            // A value equal to either suggestion key counts as suggested, and anything else counts
            // as extracted.
            if (resolved == f.suggestion.primaryKey || resolved == f.suggestion.secondaryKey) "suggested" else "extracted"
        }
        12 -> {
            val env = ctx as p_2
            val mode = ConnectionMode.values()[v1 as Int]
            env.e = mode
            (env.d_2 as OdooSession).poller?.run()
            Unit
        }
        13 -> {
            val picker = ctx as RecordPicker
            val key = v1 as String
            // Reselecting the current key, or a key that is not among the items, changes nothing.
            if (key != picker.selectedKey) {
                if (picker.items.any { it.first == key }) {
                    picker.selectedKey = key
                    picker.chips.forEach { (k, btn) ->
                        ThemedViews.applyButtonStyle(btn, k == picker.selectedKey, true)
                    }
                    picker.dropdown?.apply {
                        selected = picker.selectedKey
                        expanded = false
                        rebuildOptions()
                    }
                    picker.reset()
                }
            }
            Unit
        }
        else -> {
            val lr = ctx as LoadRequest
            val newComputer = v1 as String
            lr.connection.connect(newComputer)
        }
    }
}
