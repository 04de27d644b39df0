package app.bubble

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-process status of the bubble service: the service handle, its latest
 * policy decision and listeners for changes.
 */
object EdgeTabStatus {
    /** The service, or null. */
    @Volatile
    var service: BubbleController? = null
    /** The latest policy decision; null while not running. */
    @Volatile
    var state: Decision? = null
    @Volatile
    var started: Boolean = false
    /**
     * Listeners can be added or removed while the list is being iterated, with no locking.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** True when the tab is visible and not just peeking. */
    fun isVisible(): Boolean {
        val s = state ?: return false
        // A peeking tab counts as not visible even when its visibility is VISIBLE.
        return s.visibility == Visibility.VISIBLE && s.reason != Reason.PEEKING
    }

    fun timeText(instantMs: Long): String {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(instantMs))
    }

    /** One plain sentence on the current state. */
    fun describeState(): String {
        val s = state ?: return "Right now: not running. Tap Start on the Home screen."
        val now = System.currentTimeMillis()
        val why = when (s.reason) {
            Reason.RESTING ->
                if (s.faded) "visible (faint until you touch it)"
                else "visible"
            Reason.PEEKING -> "showing for a moment"
            Reason.OPENED_BY_YOU, Reason.KEPT_OPEN -> "visible (you asked for it)"
            Reason.INTERACTING -> "visible (call in progress)"
            Reason.HIDDEN_OFF -> "switched off"
            Reason.HIDDEN_LOCKED, Reason.SAVING_BATTERY -> "hidden while the phone is locked"
            // manualUntil is read as epoch milliseconds and shown in the device's short time
            // style.
            Reason.SNOOZED -> "hidden until " + timeText(s.manualUntil)
            Reason.HIDDEN_WAITING_FOR_PIN -> "hidden until you turn it on"
            Reason.HIDDEN_ON_DEMAND -> "waiting until you ask for it"
            else -> {
                // The remaining reasons are told apart by visibility. EDGE_TAB gives the slim-tab
                // wording, and any other value reads as hidden.
                val prefix = if (s.visibility == Visibility.EDGE_TAB)
                    "a slim tab at the edge, because " else "hidden because "
                // A reason not listed here adds nothing after the prefix.
                prefix + when (s.reason) {
                    Reason.HIDDEN_FULLSCREEN_APP -> "the screen is fullscreen"
                    Reason.HIDDEN_FULLSCREEN_VIDEO -> "a fullscreen video"
                    Reason.HIDDEN_HORIZONTAL_PHONE -> "the phone is sideways"
                    Reason.HIDDEN_HORIZONTAL_VIDEO -> "a video in landscape"
                    Reason.HIDDEN_HORIZONTAL_DELAYED -> "a video or game is playing"
                    Reason.HIDDEN_CALLING -> "you are on a call"
                    else -> ""
                }
            }
        }
        return "Right now: $why"
    }
}
