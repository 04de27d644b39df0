package app.calls

import app.bubble.BubbleController
import kotlin.jvm.internal.Ref

/** Kind 0 dismisses the held call popup and shows the bubble again; any other kind runs the held pump. */
class DispatchRunnable3(private val ref: Ref.ObjectRef<*>, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                (ref.element as CallPopup).dismiss()
                val bubble = BubbleController.edgeTab
                // Only a bubble hidden for the call is reshown. One hidden for any other reason
                // stays hidden.
                if (bubble != null && bubble.hiddenForCall) {
                    bubble.hiddenForCall = false
                    bubble.refresh()
                }
            }
            else -> (ref.element as Function0<*>).invoke()
        }
    }
}
