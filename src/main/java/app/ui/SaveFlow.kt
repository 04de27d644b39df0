package app.ui

import android.view.View
import app.capture.model.CapturePlan
import app.capture.model.SaveSteps
import app.overlay.CaptureRequest

/**
 * What comes after a save from a chat: the next chat, where the user taps Find Records again.
 * [chat] is the chat to go on from (null: the panel's own, [CaptureFormPanel.currentChat]),
 * [memory] the plans already followed on, and [pendingAnnounce] asks for the hint once.
 */
class SaveFlow(val host: CaptureFormPanel) {
    var pendingAnnounce = false
    var chat: CaptureRequest? = null
    val memory = HashSet<String>()

    /** The next step after [plan] saved from [chat]: its text, or null when there is no chat or [plan] was followed on already. */
    fun nextStep(plan: CapturePlan, steps: SaveSteps, chat: CaptureRequest?, memory: MutableSet<String>): String? {
        if (chat == null || !steps.isSaved() || !memory.add(plan.planId)) return null
        return "Next chat: open it and tap Find Records"
    }

    /** A card with [next]; a tap puts the panel aside so the next chat can be opened. */
    fun buildCard(next: String, chat: CaptureRequest?): View {
        val kit = WidgetKit(host.themedContext)
        return kit.createButton(next, false, false) { promptNext() }
    }

    /** The card's left and right margin, in pixels. */
    fun sideMargin(): Int = ViewFactory.dp(host.themedContext, 16)

    /** Puts the panel aside, so the user can open the next chat. */
    fun promptNext() = host.collapse()
}
