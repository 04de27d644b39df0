package app.overlay

import androidx.emoji2.text.p_2
import app.activity.DecisionSource
import app.activity3.PlanTask
import app.calls.ActionLambda2
import app.calls.StateTransform2
import app.company.AccountSession
import app.company.CompanyContext
import app.companies.CompanyPicker
import app.companies.PickerReason
import app.shortcut.FieldSearchPage
import app.shortcut2.Shortcut
import app.ui.OdooSession
import com.synoria.capture.assist.TextHelpers
import kotlin.jvm.internal.Ref
import outbox.LambdaDispatcher
import java.time.LocalDate

/**
 * CallbackLambda's kinds that no caller builds (1 a task deadline, 3 a company pick, 4 a field
 * search), moved here verbatim from the merged class; other kinds are CallbackLambda's.
 */
class CallbackLambda2(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : o5.l_2 {

    override fun e(p1: Any?): Any? {
        when (kind) {
            // Kind 1. A null text is stored as an empty string. The deadline only chooses the
            // message shown.
            1 -> {
                val draft = first as p_2
                val task = second as PlanTask
                val text = third as String?
                val deadline = fourth as LocalDate?
                val updatedTask = p_2.b(draft, task, null, 0, null, text ?: "", 46)
                (draft.d_2 as OdooSession).transformSession(ActionLambda2(task, 23, updatedTask))
                draft.c = 0
                DecisionSource.count++
                (draft.d_2 as OdooSession).host.showMessage(if (deadline == null) "Deadline removed." else "Deadline set to $deadline.")
                return Unit
            }
            3 -> {
                val picker = first as CompanyPicker
                val includeChildren = second as Ref.BooleanRef
                val session = third as AccountSession
                val onComplete = fourth as PickerReason
                val selectedCompanyId = p1 as Int
                picker.removePanels()
                // Selection changes when includeChildren is set, or otherwise only on FIRST_USE.
                // With NONE the hint stays as it is and selectCompany receives false.
                if (includeChildren.element) {
                    session.updateSelection(StateTransform2(selectedCompanyId, 17))
                } else if (onComplete == PickerReason.FIRST_USE) {
                    session.updateSelection(LambdaDispatcher(29))
                }
                if (onComplete != PickerReason.NONE) {
                    picker.companyChosen = true
                    picker.hintView.setNeedsAnswer(false)
                    val hintText = TextHelpers.concatThreeBuilder("Company: ", CompanyContext.getCompanyName(selectedCompanyId), " (you chose it).")
                    picker.hintText = hintText
                    picker.hintView.updateExplanation(hintText)
                }
                CompanyPicker.selectCompany(picker, selectedCompanyId, true, null, onComplete != PickerReason.NONE, 4)
                return Unit
            }
            4 -> {
                val searchPage = first as FieldSearchPage
                val fieldContainer = second as LinearLayout
                val fields = third as Map<*, *>
                val sheet = fourth as Shortcut
                val query = p1 as String
                // The query is stored first so renderMatches receives a page that already holds
                // it.
                searchPage.query = query
                FieldSearchPage.renderMatches(fieldContainer, fields, searchPage, sheet)
                return Unit
            }
            else -> return CallbackLambda(first, second, third, fourth, kind).e(p1)
        }
    }
}
