package app.ui

internal class ActionDispatcher4(
    private val kind: Int,
    private val owner: SetupScreen
) : (() -> Unit) {
    override fun invoke() {
        when (kind) {
            // Kinds 0 and 9 do the same thing.
            0 -> owner.skipToReady()
            1 -> owner.host.navigateTo(OdooAccountPage())
            2 -> {
                owner.showLinkTip = !owner.showLinkTip
                owner.refresh(full = false, mergeState = true)
            }
            3 -> owner.host.navigateTo(OdooAccountPage(accountName = owner.address))
            4 -> {
                val kViewModel = owner.model
                // On the CONNECT step this acts as a back press; on any other step it changes
                // state and does a full refresh.
                if (kViewModel.state.step == SetupStep.CONNECT) owner.host.back()
                else {
                    kViewModel.updateState(MappingFunction(7))
                    owner.refresh(full = true, mergeState = false)
                }
            }
            5 -> owner.refresh(full = false, mergeState = true)
            6 -> {
                owner.model.updateState(MappingFunction(8))
                owner.host.back()
            }
            7 -> {
                // Submitting the note is best effort: failures are swallowed and skipToReady still
                // runs.
                owner.note?.let { value -> runCatching { CaptureHub.getSession().submit(value) } }
                owner.skipToReady()
            }
            8 -> {
                owner.model.updateState(MappingFunction(10))
                owner.refresh(full = true, mergeState = true)
            }
            9 -> owner.skipToReady()
            10 -> {
                owner.model.updateMethod(SetupMode.ASSISTANT)
                // The wait count is set before the setup screen opens, so it is in place when
                // control returns.
                owner.assistantWaitCount = 1
                AssistantRegistry.provider.openSetup(owner.getContext())
            }
            11 -> {
                owner.assistantWaitCount = 1
                owner.refresh(full = false, mergeState = true)
            }
            12 -> {
                owner.model.updateMethod(SetupMode.ASSISTANT)
                owner.refresh(full = false, mergeState = true)
            }
            else -> {
                owner.model.updateMethod(SetupMode.SCREEN_SHARE)
                owner.refresh(full = false, mergeState = true)
            }
        }
    }
}
