/*
 * Runs one of two actions chosen by kind: kind 0 casts the arguments to CallDetails and Boolean
 * and shows the call overlay, and any other kind builds a button from a label and an action.
 */
package app.calls

import android.content.Context
import o5.a_2
import o5.p_2
import overlay.ViewFactory

class PairActionLambda(
    val context: Context,
    val kind: Int,
) : p_2 {
    override fun invoke(first: Any?, second: Any?): Any {
        val kind = this.kind
        val context = this.context
        when (kind) {
            0 -> {
                val details = first as CallDetails
                val booleanValue = second as Boolean
                CallOverlayManager.showOverlay(context, details, booleanValue)
                return Unit
            }
            else -> {
                val label = first as String
                val action = second as a_2
                return ViewFactory.createButtonWithDefaults(context, label, false, action, 8)
            }
        }
    }
}
