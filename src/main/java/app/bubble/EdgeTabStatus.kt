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
    @JvmField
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
        return s.visibility == Visibility.VISIBLE && s.reason != BubblePolicy.PEEKING
    }

    fun timeText(instantMs: Long): String {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(instantMs))
    }

    fun formatTime(instantMs: Long): String = timeText(instantMs)

    /** The running controller, or null. */
    val current: BubbleController? get() = service

    val instance: EdgeTabStatus get() = this

    /** Puts the bubble back at its default place. */
    fun resetPosition() {
        service?.bubbleView?.resetPosition()
    }

    /** One plain sentence on the current state. */
    fun describeState(): String {
        val s = state ?: return "Right now: not running. Tap Start on the Home screen."
        val now = System.currentTimeMillis()
        val why = when (s.reason) {
            BubblePolicy.NORMAL ->
                if (s.faded) "visible (faint until you touch it)"
                else "visible"
            BubblePolicy.PEEKING -> "showing for a moment"
            BubblePolicy.SUMMONED, BubblePolicy.SHOWN_ANYWAY -> "visible (you asked for it)"
            BubblePolicy.CALL_CARD -> "visible (call in progress)"
            BubblePolicy.DISABLED -> "switched off"
            BubblePolicy.LOCKED, BubblePolicy.SCREEN_OFF -> "hidden while the phone is locked"
            // manualUntil is read as epoch milliseconds and shown in the device's short time
            // style.
            BubblePolicy.MANUAL_TIMED -> "hidden until " + timeText(s.manualUntil)
            BubblePolicy.MANUAL_UNTIL_ON -> "hidden until you turn it on"
            BubblePolicy.ON_REQUEST -> "waiting until you ask for it"
            else -> {
                // The remaining reasons are told apart by visibility. EDGE_TAB gives the slim-tab
                // wording, and any other value reads as hidden.
                val prefix = if (s.visibility == Visibility.EDGE_TAB)
                    "a slim tab at the edge, because " else "hidden because "
                // A reason not listed here adds nothing after the prefix.
                prefix + when (s.reason) {
                    BubblePolicy.FULLSCREEN -> "the screen is fullscreen"
                    BubblePolicy.FULLSCREEN_VIDEO -> "a fullscreen video"
                    BubblePolicy.LANDSCAPE -> "the phone is sideways"
                    BubblePolicy.LANDSCAPE_VIDEO -> "a video in landscape"
                    BubblePolicy.MEDIA -> "a video or game is playing"
                    BubblePolicy.CALL -> "you are on a call"
                    else -> ""
                }
            }
        }
        return "Right now: $why"
    }
}
