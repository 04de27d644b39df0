/*
 * Handles a tap on one colleague chip with a two-step confirmation. The busy flag, the pending id
 * and the activity flag live in shared Ref objects. That way every chip's starter sees the same
 * state, even after a re-render replaces the starters. A first tap marks the colleague and redraws
 * the chips; a second tap on the same one starts HandoverWorker with a mode-0 HandoverCallback,
 * which clears busy when it is done.
 */
package app.handover

import android.content.Context
import android.view.View
import android.widget.TextView
import app.calls.FlowLayout
import app.capture.model.IdNameRecord
import app.odoo.sync.CtxRecord
import app.ui3.ThemeColors
import kotlin.jvm.internal.Ref

class HandoverStarter(
    private val busy: Ref.BooleanRef,
    private val lastTag: Ref.ObjectRef<Int?>,
    private val user: IdNameRecord,
    private val statusView: TextView,
    private val colors: ThemeColors,
    private val context: Context,
    private val state: CtxRecord,
    private val flag: Ref.BooleanRef,
    private val container: FlowLayout,
    private val users: List<IdNameRecord>
) : () -> Unit {
    override fun invoke() {
        val id = user.recordId
        // While a handover runs, taps on any chip return here without effect.
        if (busy.element) {
            return
        }
        val lastId = lastTag.element
        // The first tap only marks the colleague; a second tap on the same one hands over.
        if (lastId == null || lastId != id) {
            lastTag.element = id
            HandoverViews.renderChips(
                container, users, lastTag, context, busy,
                statusView, colors, state, flag
            )
            return
        }
        busy.element = true
        statusView.visibility = View.VISIBLE
        statusView.setTextColor(colors.neutral)
        statusView.text = "Handing over…"
        // The checkbox value is read once, at tap time.
        val moveActivities = flag.element
        val done = HandoverCallback(busy, statusView, colors, 0)
        Thread(HandoverWorker(state, user, moveActivities, done)).apply { isDaemon = true }.start()
    }
}
