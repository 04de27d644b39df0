package app.ui

import android.view.View
import android.widget.LinearLayout
import app.assist.state.OverlayPanel
import app.capture.model.ApiException
import app.company.CompanyRefresher
import app.dispatch.FormPanel
import app.func.Task
import app.health2.HealthCheckFragment
import app.media.UiHelpers
import app.odoo.model.Currency
import app.ui.OdooSession
import app.ui3.BottomSheetLayout
import app.ui3.LabeledEditField
import app.ui3.PanelDismisser
import app.ui3.ScreenRoot
import app.ui3.SegmentedControl
import app.ui3.ToneChipView
import app.ui3.linearParams
import app.ui3.showDefaultBottomSheet
import app.util.ButtonFactory
import app.util.ExternalOpener
import app.util.UrlRouter
import com.synoria.capture.assist.AssistCapture
import com.synoria.capture.assist.AssistWatch
import app.feedback.SoundFeedback
import app.feedback.CheckmarkView as SuccessCheckView
import device.DeviceUtils
import device.GuideRunResult
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import overlay.AssistOverlay

/**
 * ActionRunner's kinds 0 and 1, which nothing builds, moved here as they were: FormPanel's
 * evaluator/actions exist nowhere (app.dispatch.FormPanel is the contact extractor's result). The
 * other kinds are back in ActionRunner.
 */
class ActionRunner3(private val first: Any?, private val kind: Int, private val second: Any?) : Task<Any> {

    @Suppress("UNCHECKED_CAST")
    override fun execute(): Any {
        // Every branch returns Unit except 4, which returns a Boolean.
        when (kind) {
            0 -> {
                val c = first as FormPanel
                val d1 = second as app.rules.Fired
                val ev = c.evaluator
                val kept = ev.undoRule(d1.ruleId)
                // The note stays empty when the undo kept none of the user's own edits.
                val note = if (kept.isEmpty()) "" else
                    " Kept your own changes to ${kept.joinToString(", ")}."
                c.host.setTitle("Rule \"${ev.ruleName(d1.ruleId)}\" undone.$note")
                // Render runs before onChange, so listeners see the panel already updated.
                c.render()
                c.onChange()
            }
            1 -> {
                val c = first as FormPanel
                val d1 = second as app.rules.SuggestOutput
                c.actions.run(d1.action)
            }
            else -> throw IllegalArgumentException("kind $kind")
        }
        return Unit
    }
}
