/*
 * Resumes CaptureActions.attachFiles after it suspends. SuspendContinuation2 stores the resumed
 * result and sets the top bit of flags, then re-enters the private attachFiles extension. That
 * extension sees the bit and returns the stored value, throwing it instead if it holds a failure.
 * On a first entry it starts the suspending attachFiles with the given or saved plan and items.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui

import app.capture.model.CapturePlan
import app.capture.model.ChoiceItem
import app.rules.CaptureActions
import app.capture.model.CaptureOptions
import app.capture.model.SaveSteps
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SuspendContinuation2(private val outer: CaptureActions, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: CapturePlan? = null
    var items: ArrayList<*>? = null
    var ref: kotlin.jvm.internal.Ref.ObjectRef<*>? = null
    var state: ChoiceItem? = null
    var job: CaptureOptions? = null
    var index: Int = 0
    var value: Any? = null
    var flags: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The value is kept raw, and a failure stays wrapped until getOrThrow unwraps it.
        value = result.value
        // Or-ing in Int.MIN_VALUE sets only the sign bit, so the lower flag bits are unchanged.
        flags = flags or Int.MIN_VALUE
        return outer.attachFiles(null, null, null, this)
    }
}

/**
 * attachFiles entered with an explicit continuation (the decompiled resume call): a resumed call
 * passes no arguments and takes the plan and items kept in [completion]'s fields.
 */
private fun CaptureActions.attachFiles(plan: CapturePlan?, steps: SaveSteps?, empty: List<*>?, completion: SuspendContinuation2): Any? =
    if ((completion.flags and Int.MIN_VALUE) != 0) Result<Any?>(completion.value).getOrThrow() else
    suspend { attachFiles(plan ?: completion.result!!, steps, empty ?: completion.items ?: emptyList<Any?>()) }
        .startCoroutineUninterceptedOrReturn(completion)
