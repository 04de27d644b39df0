/*
 * Rebuilds a container's views to show one record hit: a headline with its name, a footnote with
 * its info when that is not blank, and a wrapping row of buttons. The hit's model string picks a
 * record kind, and the hit is packed into a context record. The note and update buttons hand that
 * record to ActionInvokeTask with codes 0 and 1, and the Back button hands the navigator to an
 * ActionRunner with code 7.
 */
package app.capture.actions

import android.content.Context
import android.widget.LinearLayout
import app.calls.FlowLayout
import app.capture.model.ModelInfo
import app.capture.model.RecordHit
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordKind
import app.overlay.OverlayCallback
import app.text2.StringUtils
import app.ui.ActionRunner
import app.ui.ScreenActions
import app.ui3.TextStyle2
import app.ui3.ThemeColors
import overlay.ViewFactory

/**
 * Being a function of RecordHit, the binder can be passed directly wherever a hit callback is
 * expected.
 */
internal class ScenarioViewBinder(
    val container: LinearLayout,
    val context: Context,
    val styles: ThemeColors,
    val accessChecker: ScreenActions,
    val noteHandler: OverlayCallback,
    val navigator: (Any?, Any?, Any?) -> Any?,

) : (RecordHit) -> Unit {

    override fun invoke(hit: RecordHit) {
        val info = hit.info
        // Clearing first makes each call replace the previous hit's views instead of stacking new
        // ones under them.
        container.removeAllViews()

        // Any model not matched below, res.partner included, becomes RecordKind.PARTNER, so a hit
        // on "stock.picking" is shown as a partner kind.
        MainHandlerHolder.MAIN_HANDLER.let { handler ->
            val kind = when (hit.model) {
                "calendar.event" -> RecordKind.EVENT
                "sale.order"     -> RecordKind.QUOTE
                "project.task"   -> RecordKind.TASK
                "account.move"   -> RecordKind.INVOICE
                "crm.lead"       -> RecordKind.LEAD
                "helpdesk.ticket"-> RecordKind.TICKET
                "hr.applicant"   -> RecordKind.APPLICANT
                else             -> RecordKind.PARTNER
            }

            // partnerId is the hit's own id only when the hit is a res.partner; every other model
            // gets 0.
            val record = CtxRecord(
                kind = kind,
                model = hit.model,
                id = hit.id,
                title = hit.name,
                subtitle = info,
                partnerId = if (hit.model == "res.partner") hit.id else 0,
                companyId = hit.companyId,
                companyName = hit.companyName
            )

            // The name headline is added on every call, even when the info is blank.
            container.addView(
                ViewFactory.createTextWithEllipsis(
                    context,
                    hit.name,
                    TextStyle2.Headline,
                    styles.headline,
                    2
                )
            )

            // A blank info, such as only spaces, adds no footnote, so only the headline and the
            // button row remain.
            if (!StringUtils.isBlank(info)) {
                container.addView(
                    ViewFactory.createTextWithEllipsis(
                        context,
                        info,
                        TextStyle2.Footnote,
                        styles.footnote,
                        3
                    ), ViewFactory.createLayoutParams(
                        0, 0, context, 2, null, null, null, 243
                    )
                )
            }

            val flow = FlowLayout(context, 8, 1)

            // Add note is added unconditionally, so the button row is never empty.
            flow.addView(
                ViewFactory.createButtonWithDefaults(
                    context,
                    "Add note",
                    true,
                    ActionInvokeTask(noteHandler, record, 0),
                    8
                )
            )

            // Updating is offered only while the current screen shows the same model as the hit.
            // accessChecker is the screen's ScreenActions kind 1: the ModelInfo the form shows.
            if ((accessChecker() as? ModelInfo)?.model == hit.model) {
                flow.addView(
                    ViewFactory.createButtonWithDefaults(
                        context, "Update record", false,
                        ActionInvokeTask(noteHandler, record, 1), 12
                    )
                )
            }

            // Added last, Back always ends the row, after Update record when that is shown.
            flow.addView(
                ViewFactory.createButtonWithDefaults(
                    context, "Back",
                    false, ActionRunner(container, 7, navigator), 12
                )
            )

            // The row goes in after the text views, so it sits below the headline and any
            // footnote.
            container.addView(
                flow,
                ViewFactory.createLayoutParams(
                    0,
                    0, context, 12, null, null, null, 243
                )
            )
        }
    }
}
