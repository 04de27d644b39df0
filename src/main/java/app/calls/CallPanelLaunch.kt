/*
 * Invoking this object passes its fourteen captured objects, in constructor order, to
 * CallsScreen.loadMore. The Ref holders are shared mutable cells, so whatever loadMore writes into
 * them is seen by any other code holding the same Ref instances.
 */
package app.calls

import android.content.Context
import android.widget.LinearLayout
import app.ui.Navigator
import app.ui.WidgetKit
import app.ui3.ChipButton
import kotlin.jvm.internal.Ref

/**
 * Forwards every captured reference unchanged to CallsScreen.loadMore. Several arguments share a
 * type (Ref.BooleanRef, Ref.ObjectRef), so a swapped argument would still compile.
 */
class CallPanelLaunch(
    private val lookupFlag: Ref.BooleanRef,
    private val countRef: Ref.BooleanRef,
    private val options: ChipButton,
    private val scope: Navigator,
    private val counterRef: Ref.LongRef,
    private val indexRef: Ref.IntRef,
    private val reqRef: Ref.ObjectRef<String>,
    private val host: CallLogReader,
    private val context: Context,
    private val items: ArrayList<RuleMatch>,
    private val layout: LinearLayout,
    private val callSettings: CallsScreen,
    private val callState: WidgetKit,
    private val doneRef: Ref.ObjectRef<Any?>,
) : () -> Any {
    override fun invoke(): Any {
        CallsScreen.loadMore(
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
        // Any result of loadMore is dropped, and Unit is returned to satisfy the () -> Any
        // signature.
        return Unit
    }
}
