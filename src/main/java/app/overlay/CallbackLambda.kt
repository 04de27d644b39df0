/*
 * Bundles four captured values and an integer kind into one callable, so a single class serves
 * several unrelated callbacks across the overlay. Its e override casts the captured values and the
 * call argument p1 to the types the chosen kind expects, then forwards to the owning service, task
 * session, picker or editor. Kind 0 relays an assist result, kind 1 applies a task deadline
 * change, kind 2 builds an action dialog, kind 3 completes a company choice, and the last two
 * store a search query and redraw a field list. Every kind except 0 and 2 returns Unit.
 */
package app.overlay

import android.content.Context
import android.widget.LinearLayout
import androidx.emoji2.text.p_2
import app.activity.ActivityCounter as DecisionSource
import app.activity3.PlanTask
import app.assist.state.CaptureIntent
import app.calls.ActionLambda2
import app.calls.StateTransform
import app.capture.actions.ActionHelper
import app.capture.actions.ActionItemFactory
import app.capture.actions.ItemHandler
import app.capture.actions.OverlayDismissTask
import app.capture.model.AccessResult
import app.company.AccountSession
import app.company.CompanyContext
import app.companies.CompanyPicker
import app.companies.PickerMode as PickerReason
import app.domain2.FieldDef
import app.shortcut.FieldSearchPage
import app.shortcut.QuickCardEditor
import app.shortcut2.Shortcut
import app.ui.CaptureFormPanel
import app.ui.OdooSession
import app.ui3.OverlaySheet
import app.util.ResultDialogFactory
import com.synoria.capture.assist.AssistResult
import com.synoria.capture.assist.CaptureRoute
import com.synoria.capture.assist.TextHelpers
import com.synoria.capture.service.OverlayService
import kotlin.jvm.internal.Ref
import outbox.LambdaDispatcher
import java.time.LocalDate

// One callback type for several call sites; kind selects the captured behaviour.
class CallbackLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : o5.l_2 {

    /**
     * Casts are unchecked against kind, so values of the wrong types passed at construction fail
     * only when the callback runs.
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
            // Null text is passed on as an empty string; the toast wording depends only on whether
            // deadline is null, so a null deadline shows "Deadline removed." whatever text holds.
            1 -> {
                val draft = first as p_2
                val task = second as PlanTask
                val text = third as String?
                val deadline = fourth as LocalDate?
                val updatedTask = p_2.b(draft, task, null, 0, null, text ?: "", 46)
                (draft.d_2 as OdooSession).transformSession(ActionLambda2(task, 23, updatedTask))
                draft.c = 0
                // Increments DecisionSource.count once per applied change, a global side effect
                // outside this task's session.
                DecisionSource.count++
                (draft.d_2 as OdooSession).feedback.showToast(if (deadline == null) "Deadline removed." else "Deadline set to $deadline.")
                return Unit
            }
            2 -> {
                val context = first as Context
                val itemId = second as String
                val access = third as AccessResult
                val sheet = fourth as OverlaySheet
                // The dialog is built with the context passed at call time, while the action state
                // and handler use the captured context.
                val resultContext = p1 as Context
                val state = ActionHelper.buildActionState(context, itemId, access)
                val items = ActionItemFactory.buildItems(state)
                val handler = ItemHandler(1, context, itemId)
                // Dismissal is wrapped in a lambda so the sheet closes only when the dialog
                // invokes it, not while the dialog is being built.
                val dismiss = OverlayDismissTask(sheet, 0)
                return ResultDialogFactory.buildResultDialog(resultContext, items, itemId, handler, { dismiss.execute() }, false)
            }
            3 -> {
                val picker = first as CompanyPicker
                // A Ref.BooleanRef captures a mutable local, so element is read when the callback
                // runs, not when it was created.
                val includeChildren = second as Ref.BooleanRef
                val session = third as AccountSession
                val onComplete = fourth as PickerReason
                val selectedCompanyId = p1 as Int
                // Sheets are closed before any selection update or company switch happens.
                picker.closeSheets()
                if (includeChildren.element) {
                    session.updateSelection(StateTransform(selectedCompanyId, 17))
                } else if (onComplete == PickerReason.FIRST_USE) {
                    session.updateSelection(LambdaDispatcher(29))
                }
                // For any reason other than NONE the choice counts as answered and the hint reads
                // "Company: " plus the company name plus " (you chose it)."; with NONE the hint is
                // left unchanged and the switch below is not forced.
                if (onComplete != PickerReason.NONE) {
                    picker.answered = true
                    picker.hintView.needsAnswer = false
                    val hintText = TextHelpers.concatThreeBuilder("Company: ", CompanyContext.getCompanyName(selectedCompanyId), " (you chose it).")
                    picker.reason = hintText
                    picker.hintView.updateExplanation(hintText)
                }
                picker.switchCompany(selectedCompanyId, true, force = onComplete != PickerReason.NONE)
                return Unit
            }
            4 -> {
                val searchPage = first as FieldSearchPage
                val fieldContainer = second as LinearLayout
                val fields = third as Map<String, Any?>
                val sheet = fourth as Shortcut
                val query = p1 as String
                // The query is stored first so the render call that follows filters by the new
                // text.
                searchPage.query = query
                searchPage.renderMatches(fieldContainer, fields, sheet)
                return Unit
            }
            else -> {
                val cardEditor = first as QuickCardEditor
                val fieldContainer = second as LinearLayout
                val fields = third as Map<*, *>
                val container = fourth
                val query = p1 as String
                cardEditor.searchText = query
                // The unchecked casts assume the captured map holds FieldDef values and the fourth
                // captured value is a list of strings.
                @Suppress("UNCHECKED_CAST") QuickCardEditor.populateFieldList(fieldContainer, fields as Map<String, FieldDef>, cardEditor, container as List<String>)
                return Unit
            }
        }
    }
}
