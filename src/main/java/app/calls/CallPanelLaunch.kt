package app.calls

import android.content.Context
import android.widget.LinearLayout
import app.tasks.Task
import app.ui.Navigator
import app.ui.WidgetKit
import app.ui3.ChipButton
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.o_2
import kotlin.jvm.internal.p_2
import kotlin.jvm.internal.q_2

/**
 * Forwards every captured reference unchanged to CallPanelHelper.recentCallsUnlessStarted. Several
 * arguments share a type (Ref.BooleanRef, q_2), so a swapped argument would still compile.
 */
class CallPanelLaunch(
    private val lookupFlag: Ref.BooleanRef,
    private val countRef: Ref.BooleanRef,
    private val options: ChipButton,
    private val scope: Navigator,
    private val counterRef: p_2,
    private val indexRef: o_2,
    private val reqRef: q_2,
    private val host: CallHost,
    private val context: Context,
    private val items: ArrayList<*>,
    private val layout: LinearLayout,
    private val callSettings: CallPanelHelper,
    private val callState: WidgetKit,
    private val doneRef: q_2,
) : Task {
    override fun invoke(): Any {
        CallPanelHelper.recentCallsUnlessStarted(
            lookupFlag,
            countRef,
            options,
            scope,
            counterRef,
            indexRef,
            reqRef,
            host,
            context,
            items,
            layout,
            callSettings,
            callState,
            doneRef
        )
        // Always returns Unit, and the helper's result is not used.
        return Unit
    }
}
