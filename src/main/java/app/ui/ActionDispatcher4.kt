/*
 * Runs one setup-screen action against its SetupScreen owner, chosen by the kind code. The actions
 * are: advancing the step, opening the account page, toggling the link tip, going back or updating
 * the view model, and switching the setup mode. Most branches that change screen state end with
 * owner.refresh and its two flags.
 */
package app.ui

import app.settings2.CaptureHub

internal class ActionDispatcher4(
    private val kind: Int,
    private val owner: SetupScreen
) : (() -> Unit) {
    override fun invoke() {
        when (kind) {
            0 -> owner.nextStep()
            1 -> owner.host.navigateTo(OdooAccountPage())
            2 -> {
                owner.showLinkTip = !owner.showLinkTip
                owner.refresh(false, true)
            }
            3 -> owner.host.navigateTo(OdooAccountPage(initialUrl = owner.address))
            4 -> {
                val kViewModel = owner.m
                // On the CONNECT step this leaves the screen. On any other step the view model
                // gets MappingFunction(7) and the screen refreshes with the first flag set.
                if (kViewModel.state.current == SetupStep.CONNECT) owner.host.back()
                else {
                    kViewModel.update(MappingFunction(7))
                    owner.refresh(true, false)
                }
            }
            5 -> owner.refresh(false, true)
            6 -> {
                owner.m.update(MappingFunction(8))
                owner.host.back()
            }
            7 -> {
                // A null note skips submission. runCatching swallows a failing submit, so nextStep
                // still runs.
                owner.note?.let { value -> runCatching { CaptureHub.getSession().submit(value) } }
                owner.nextStep()
            }
            8 -> {
                owner.m.update(MappingFunction(10))
                owner.refresh(true, true)
            }
            9 -> owner.nextStep()
            10 -> {
                owner.m.updateMethod(SetupMode.ASSISTANT)
                // The wait count is set before the assistant setup opens, and no refresh follows
                // here.
                owner.assistantWaitCount = 1
                AssistantRegistry.provider.openSetup(owner.context)
            }
            11 -> {
                owner.assistantWaitCount = 1
                owner.refresh(false, true)
            }
            12 -> {
                owner.m.updateMethod(SetupMode.ASSISTANT)
                owner.refresh(false, true)
            }
            else -> {
                // Any kind not matched above, including negatives and values over 12, switches the
                // mode to SCREEN_SHARE.
                owner.m.updateMethod(SetupMode.SCREEN_SHARE)
                owner.refresh(false, true)
            }
        }
    }
}
