/*
 * Runs one call-card action chosen by kind, reading and changing the CallCardView it holds.
 */
package app.calls

import android.content.Intent
import com.synoria.capture.calls.CallRoleActivity

/**
 * One of the call card's actions, picked by [kind].
 */
class CallScreenAction(
    private val holder: CallCardView,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                holder.expanded = !holder.expanded
                // The flipped expanded flag only shows once the card is bound again, so with no
                // current call nothing is redrawn.
                holder.currentCall?.let(holder::bind)
            }

            1 -> holder.callback.invoke()
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity.
            2 -> holder.context.startActivity(
                Intent(holder.context, CallRoleActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )

            else -> CallOverlayManager.openPermissionActivity(holder.context)
        }
        return Unit
    }
}
