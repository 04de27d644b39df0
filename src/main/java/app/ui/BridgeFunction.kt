/*
 * Puts several two-argument callbacks behind one function-reference class, with variant choosing
 * which receiver method invoke calls and how it casts the two arguments.
 */
package app.ui

import app.dispatch3.Coroutines
import app.filter.CardData
import app.filter.DashValue
import functions.SuspendFunction2
import app.home.InsightsScreen
import app.home.RecordListScreen
import outbox.DraftData
import overlay.OverlayState
import app.odoo.sync.CtxRecord

class BridgeFunction : kotlin.jvm.internal.FunctionReferenceImpl, SuspendFunction2 {
    constructor(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, variant: Int) : super(arity, receiver, owner, name, signature, flags) {
        this.variant=variant
    }

    override fun invoke(param1: Any?, param2: Any?): Any? {
        when (variant){
            // Variants 0 and 1 do the same thing: they pass the record and overlay state to the
            // panel's setRecording.
            0 -> {val record=param1 as CtxRecord;val state=param2 as OverlayState;(this.receiver as CaptureFormPanel).setRecording(record,state);return Unit}
            1 -> {val record=param1 as CtxRecord;val state=param2 as OverlayState;(this.receiver as CaptureFormPanel).setRecording(record,state);return Unit}
            2 -> {val draft=param1 as DraftData;val bytes=param2 as ByteArray?;val panel=this.receiver as CaptureFormPanel
                // The draft restore is launched in the panel's own scope, so invoke returns Unit
                // before the restore finishes.
                Coroutines.launch(panel.scope, null, { panel.restoreDraft(draft, bytes) }, 3)
                return Unit
            }
        }
        // Opens the record list for the value's filter, or else the card's
        val card=param1 as CardData;val value=param2 as DashValue?;val screen=this.receiver as InsightsScreen;val filter=value?.filter ?: card.filter;if(filter!=null){screen.host.navigateTo(RecordListScreen(filter))}
        return Unit
    }

    /**
     * Set once in the constructor. Any value other than 0, 1 or 2 takes the insights-card path,
     * and arguments of the wrong type fail its casts.
     */
    val variant: Int
}
