/*
 * Runs one home-screen action chosen by the integer kind given at construction, and serves both as
 * a Kotlin function and as a Runnable. Most kinds send the host to a new page. Others rebuild the
 * screen, open capture, or post a DelayedCheckTask on the body view. Any kind outside 0 to 24
 * opens the first-steps tour.
 */
package app.ui

import app.action.CallActionScreen
import app.action.QuietScreen
import app.bubble.EdgeTabStatus
import app.guide.Tutorials
import app.home.InsightsScreen
import app.shortcut.ShortcutsPage
import app.calls.CallOverlayManager
import app.calls.CallsScreen

class HostActions(
    private val owner: HomeScreen,
    private val kind: Int,
) : () -> Unit, Runnable {
    override fun invoke() {
        when (kind) {
            0 -> {
                owner.rebuild()
                // The screen is rebuilt first, and then a check of kind 1 is posted on the body
                // view to run 900 ms later. Kind 21 does the same with check kind 2.
                owner.body.postDelayed(DelayedCheckTask(owner, 1), 900L)
            }
            1 -> {
                // The flag is set before rebuild, so it is already true when the screen is
                // rebuilt.
                owner.dismissedWelcome = true
                owner.rebuild()
            }
            2 -> owner.host.navigateTo(AppsPage())
            3 -> owner.host.navigateTo(AssistSettingsPage())
            4 -> {
                // the body view may not have been created yet
                val body = runCatching { owner.body }.getOrNull()
                // A body that exists but is detached removes the owner's status listener from
                // EdgeTabStatus. Otherwise a visible screen posts a check of kind 0. If body is
                // null, the post is skipped.
                if (body != null && !body.isAttachedToWindow) {
                    EdgeTabStatus.listeners.remove(owner.statusListener)
                } else if (owner.visible) {
                    body?.post(DelayedCheckTask(owner, 0))
                }
            }
            5 -> {
                val screen = RecentRecordsTab()
                owner.host.navigateTo(screen)
            }
            6 -> {
                val screen = InsightsScreen()
                owner.host.navigateTo(screen)
            }
            7 -> {
                CallOverlayManager
                owner.host.navigateTo(CallsScreen())
            }
            8 -> {
                val screen = SettingsSection(5)
                owner.host.navigateTo(screen)
            }
            9 -> {
                val screen = PendingSavesView()
                owner.host.navigateTo(screen)
            }
            10 -> {
                val screen = QuietScreen()
                owner.host.navigateTo(screen)
            }
            11 -> owner.rebuild()
            12 -> {
                // The forms kept to finish later.
                val screen = DraftsPage()
                owner.host.navigateTo(screen)
            }
            // Kinds 13 and 15 both open capture with no preset, while kind 18 passes "lead".
            13 -> owner.openCapture(null)
            14 -> {
                val screen = SearchPage()
                owner.host.navigateTo(screen)
            }
            15 -> owner.openCapture(null)
            16 -> {
                val screen = HelpScreen(1)
                owner.host.navigateTo(screen)
            }
            17 -> {
                val screen = ShortcutsPage()
                owner.host.navigateTo(screen)
            }
            18 -> owner.openCapture("lead")
            19 -> {
                val screen = SearchPage()
                owner.host.navigateTo(screen)
            }
            20 -> owner.rebuild()
            21 -> {
                owner.rebuild()
                owner.body.postDelayed(DelayedCheckTask(owner, 2), 900L)
            }
            22 -> {
                val screen = PendingSavesView()
                owner.host.navigateTo(screen)
            }
            23 -> {
                val screen = PendingSavesView()
                owner.host.navigateTo(screen)
            }
            24 -> {
                CallOverlayManager
                val screen = CallActionScreen(0)
                owner.host.navigateTo(screen)
            }
            else -> {
                val tutorial = Tutorials.firstSteps
                owner.host.navigateTo(TourPage(tutorial))
            }
        }
    }

    /** Java callers (BulkAction, SnoozeAction) run it as a Runnable. */
    override fun run() = invoke()
}
