/*
 * One click listener serves two buttons, and the constructor used sets kind to pick which. With
 * kind 0 it toggles a record's archived state in two taps: the first tap arms a shared BooleanRef
 * and changes the status text, and the second disarms it, dims the status view and launches
 * ArchiveToggleCoroutine on the navigator's scope. With kind 1 it saves a new meeting: it stops if
 * a save is already running or a field is invalid, otherwise marks the host as saving and collects
 * the form values and the alarm and partner lists. It then hands them to SaveMeetingHandler in a
 * coroutine. The four untyped fields hold different objects for each kind and are cast back in
 * onClick.
 */
package app.ui

import app.calls.CaptureController
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import app.capture.model.IdNameRecord
import app.activity3.ActivityService
import app.activity3.ServiceContainer

class PlanActionListener : View.OnClickListener {

    /**
     * 0 selects the archive toggle and 1 the meeting save; onClick treats any value other than 0
     * as the save path.
     */
    val kind: Int
    /**
     * Holds the armed flag for kind 0 or the NewMeetingScreen for kind 1. second, third and fourth
     * also change meaning with kind, so each cast in onClick depends on the matching constructor
     * having been used.
     */
    val first: Any
    val plan: FormWidget
    val second: Any
    val statusView: TextView
    val third: Any
    val scope: Navigator
    val fourth: Any

    constructor(
        host: NewMeetingScreen,
        plan: FormWidget,
        capture: CaptureController,
        statusView: TextView,
        declinedSwitch: Switch,
        scope: Navigator,
        services: ServiceContainer
    ) {
        kind = 1
        first = host
        this.plan = plan
        second = capture
        this.statusView = statusView
        third = declinedSwitch
        this.scope = scope
        fourth = services
    }

    /**
     * The BooleanRef is shared by reference, so any other holder sees the armed state this
     * listener sets and clears.
     */
    constructor(
        plan: FormWidget,
        armed: Ref.BooleanRef,
        statusView: TextView,
        scope: Navigator,
        container: LinearLayout,
        helper: EditRecordScreen,
        context: Context
    ) {
        kind = 0
        this.plan = plan
        first = armed
        this.statusView = statusView
        this.scope = scope
        second = container
        third = helper
        fourth = context
    }

    override fun onClick(v: View) {
        val kind = this.kind
        val owner = first
        if (kind == 0) {
            val armed = owner as Ref.BooleanRef
            val form = plan
            val container = second as LinearLayout
            val helper = third as EditRecordScreen
            val status = statusView
            val navigator = scope
            val context = fourth as Context
            val record = form.getRecord()
            if (record != null) {
                // The toggle only acts on a record in GEN state (the generated Odoo form) with a non-null api; otherwise
                // the tap does nothing and does not arm.
                val api = if (form.state == DisplayMode.GEN) form.lastEvent else null
                if (api != null) {
                    // Only an explicit false counts as archived; a missing or null active value
                    // means this tap will archive.
                    val archiving = record.store.getValue("active") == false
                    // First tap only arms the action; the second tap performs it
                    if (!armed.element) {
                        armed.element = true
                        status.text = if (archiving) "Tap again to restore" else "Tap again to archive"
                        return
                    }
                    // Cleared before launching so a later tap must arm again; the dimmed, disabled
                    // status view shows that the job is running.
                    armed.element = false
                    status.isEnabled = false
                    status.alpha = 0.5f
                    navigator.getScope().launch(
                        block = ArchiveToggleCoroutine(status, api, record, archiving, form, container, helper, context)
                    )
                }
            }
            return
        }
        val host = owner as NewMeetingScreen
        val capture = second as CaptureController
        val declinedSwitch = third as Switch
        val status = statusView
        val navigator = scope
        val services = fourth as ServiceContainer
        // Blocks a second save while one is in flight; the flag is set below, and nothing in this
        // listener clears it.
        if (host.saving) {
            return
        }
        val form = plan
        val invalidView = form.getFirstInvalidView()
        if (invalidView != null) {
            capture.scrollToBottom(invalidView)
        } else {
            host.saving = true
            status.isEnabled = false
            status.alpha = 0.5f
            status.text = "Saving\u2026"
            (capture.cache as LinearLayout).removeAllViews()
            val values = form.getValues()
            val record = form.getRecord()
            val alarmValue = record?.store?.getValue("alarm_ids") as? List<*>
            // Alarms are passed as ids but partners as names; list entries that are not
            // IdNameRecord are dropped, and a missing list becomes empty.
            val alarmIds = alarmValue?.filterIsInstance<IdNameRecord>()?.map { it.recordId } ?: emptyList()
            val partnerValue = record?.store?.getValue("partner_ids") as? List<*>
            val partnerIds = partnerValue?.filterIsInstance<IdNameRecord>()?.map { it.recordName } ?: emptyList()
            val declinedChecked = declinedSwitch.isChecked
            // The id is created once and kept on the host, so later saves from the same screen
            // reuse it.
            val errorMessage = host.errorMessage ?: ActivityService.newRandomId().also { host.errorMessage = it }
            // Created before the coroutine starts; mkdirs leaves an existing folder as it is.
            val photoDir = File((capture.source as Context).filesDir, "plan_plans").also { it.mkdirs() }
            navigator.getScope().launch {
                SaveMeetingHandler(
                    host,
                    navigator,
                    errorMessage,
                    values,
                    photoDir,
                    declinedChecked,
                    capture,
                    services,
                    alarmIds,
                    partnerIds,
                    status,
                    form
                ).run()
            }
        }
    }
}
