/*
 * Posted check that refreshes the setup screen only if it is still on the expected step: CONNECT
 * for kind 0, or METHOD with the body still attached otherwise.
 */
package app.ui

internal class PostCheckRunnable(
    private val owner: SetupScreen,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (owner.m.state.current == OnboardingStep.CONNECT) {
                    owner.refresh(false, true)
                }
            }
            else -> {
                if (owner.body.isAttachedToWindow && owner.m.state.current == OnboardingStep.METHOD) {
                    owner.refresh(false, true)
                }
            }
        }
    }
}
