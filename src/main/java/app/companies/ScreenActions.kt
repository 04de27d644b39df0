/*
 * Runs a picker action by kind. Kind 0 clears the shown question, and kind 1 posts work to the
 * card frame so it runs later on the UI thread. Any other kind closes sheets before opening the
 * company page.
 */
package app.companies

import app.calls.DispatchRunnable2

class ScreenActions(
    private val state: CompanyPicker,
    private val kind: Int
) : Function0<Unit> {

    override fun invoke() {
        when (kind) {
            0 -> state.showQuestion(PickerMode.NONE, "")
            1 -> {
                val views = state.context.activity.views
                views.cardFrame.post(DispatchRunnable2(20, state))
            }

            else -> {
                state.closeSheets()
                state.context.activity.openScreen(CompanyPage())
            }
        }
    }
}
