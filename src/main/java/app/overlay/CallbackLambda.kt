package app.overlay

import android.content.Context
import android.widget.LinearLayout
import app.assist.state.CaptureIntent
import app.capture.actions.ActionHelper
import app.capture.actions.ActionItemFactory
import app.capture.actions.ItemHandler
import app.capture.actions.OverlayDismissTask
import app.capture.model.AccessResult
import app.domain2.FieldDef
import app.shortcut.QuickCardEditor
import app.ui.CaptureFormPanel
import app.ui3.OverlaySheet
import app.util.ResultDialogFactory
import com.synoria.capture.assist.AssistResult
import com.synoria.capture.assist.CaptureRoute
import com.synoria.capture.service.OverlayService

// One callback type for several call sites; kind selects the captured behaviour.
class CallbackLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : o5.l_2 {

    /**
     * Each kind casts first to fourth and p1 to the types its call site passed. Pairing a kind
     * with other arguments throws ClassCastException.
     */
    override fun e(p1: Any?): Any? {
        when (kind) {
            0 -> {
                return OverlayService.onAssistResult(
                    (first as OverlayService),
                    (second as CaptureFormPanel),
                    (third as CaptureRoute),
                    (fourth as CaptureIntent),
                    (p1 as AssistResult)
                )
            }
            // Kind 2. The dialog is built in p1's context, while the action state and the handler
            // use the captured context.
            2 -> {
                val context = first as Context
                val itemId = second as String
                val access = third as AccessResult
                val sheet = fourth as OverlaySheet
                val resultContext = p1 as Context
                val state = ActionHelper.buildActionState(context, itemId, access)
                val items = ActionItemFactory.buildItems(state)
                val handler = ItemHandler(1, context, itemId)
                val dismiss = OverlayDismissTask(sheet, 0)
                return ResultDialogFactory.buildResultDialog(resultContext, items, itemId, handler, { dismiss.execute() }, false)
            }
            else -> {
                val cardEditor = first as QuickCardEditor
                val fieldContainer = second as LinearLayout
                val fields = third as Map<*, *>
                // fourth is untyped here and is cast to a List only when passed on.
                val container = fourth
                val query = p1 as String
                cardEditor.searchText = query
                @Suppress("UNCHECKED_CAST") QuickCardEditor.populateFieldList(fieldContainer, fields as Map<String, FieldDef>, cardEditor, container as List<String>)
                return Unit
            }
        }
    }
}
