package app.calls

import app.actions.ScreenController
import app.capture.model.ApiException
import app.capture.model.DupeMatch
import app.capture.model.RecordHit
import app.capture.model.RecordSelection
import app.dispatch.OdooHelper2
import app.filter.DashState
import app.filter.DashboardRole
import app.filter.OdooSummaryBuilder
import app.form.CustomModel
import app.form.SettingsData
import app.odoo.sync.CallType
import app.odoo.sync.CtxState
import app.odoo.sync.RecordSearcher
import app.rules.IdsAndNames
import app.ui.ActivityForm
import app.ui.ChatterPanel
import app.ui.DuplicateCheckPanel
import app.ui.Navigator
import app.ui.ScreenActions
import com.synoria.capture.service.OverlayService
import outbox.DraftUtils
import outbox.ErrorClassifier
import outbox.ErrorKind
import org.json.JSONObject

/**
 * ActivityDraft2's kinds 16 (PickerCallback's dashboard role) and 25 (DuplicateCheckPanel's pick,
 * as PanelCallback), moved here unchanged; the kinds nothing builds (0, 2, 8, 11, 12, 15, 20 and
 * the event delete) stand in ActivityDraft4.
 */
class ActivityDraft3(val kind: Int, val target: Any?) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = when (kind) {
        16 -> run {
            val screenId = target as DashboardRole
            val state = p1 as DashState
            state.copy(cards = null, presetId = screenId.presetId, filters = null)
        }
        25 -> run {
            val panel = target as DuplicateCheckPanel
            val picked = p1 as RecordHit
            (panel.fieldMap as RecordSelection).addNote(DupeMatch(picked.model, picked.recordId, picked.name, picked.info, picked.archived, false, picked.url, listOf("Picked by you")))
            panel.expanded = false
            panel.rebuild()
            (panel.optionalGroup as ScreenActions).onPicked()
            Unit
        }
        else -> throw IllegalArgumentException("ActivityDraft3 kind $kind")
    }
}

/** The record id, under the name the duplicate warning's pick (25) reads. */
private val RecordHit.recordId: Int get() = id
