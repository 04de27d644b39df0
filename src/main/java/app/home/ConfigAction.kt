/*
 * Click action for an InsightsScreen, chosen by kind: kinds 0 and 1 both force a refresh, 2
 * navigates to another page, and any other kind launches a continuation on the host scope.
 */
package app.home

import app.ui.ScreenPage
import app.ui.ScreenUpdateContinuation
import kotlinx.coroutines.launch

class ConfigAction(
    val screen: InsightsScreen,
    val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> { screen.refresh(true) }
            1 -> { screen.refresh(true) }
            2 -> { val host0 = screen.host
                host0.navigateTo(ScreenPage(1)) }
            else -> screen.host.scope.launch(block =
                ScreenUpdateContinuation(screen, null, 11))
        }
    }
}
