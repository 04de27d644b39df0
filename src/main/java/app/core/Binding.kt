package app.core

import android.content.Context
import app.calls.CallLogRow
import app.calls.CallOverlayManager
import app.calls.CallPopup
import app.calls.InCallModel
import app.calls.LookupResult
import app.calls.TaskRunnable
import app.support.CallBridge
import kotlin.jvm.internal.Ref

/**
 * The overlay side of the call tracker: each call state is shown on the caller card of the popup
 * in [popupRef] (TaskRunnable task 0), null takes the card down. Lookups go to the call host's
 * binding.
 */
class Binding(override val context: Context, val popupRef: Ref.ObjectRef<CallPopup>) : CallBridge {
    override val callback: (Context?, InCallModel?) -> Unit = { c, state ->
        if (state == null) popupRef.element?.dismiss() else TaskRunnable(c ?: context, popupRef, state, 0).run()
    }

    override fun lookup(number: String): LookupResult = CallOverlayManager.getServices(context).binding.lookup(number)

    override fun recentCalls(sinceMs: Long, limit: Int): List<CallLogRow> =
        CallOverlayManager.getServices(context).binding.recentCalls(sinceMs, limit)
}
