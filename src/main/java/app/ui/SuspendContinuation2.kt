@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui

import app.capture.model.CapturePlan
import app.capture.model.ChoiceItem
import app.rules.CaptureActions
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * The fields keep attachFiles' state between suspensions.
 */
internal class SuspendContinuation2(private val outer: CaptureActions, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: CapturePlan? = null
    var items: ArrayList<*>? = null
    var ref: kotlin.jvm.internal.m_2? = null
    var state: ChoiceItem? = null
    var job: CaptureOptions? = null
    var index: Int = 0
    var value: Any? = null
    var flags: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        value = result.value
        // The top bit marks a resumed call, so attachFiles carries on from the stored fields.
        flags = flags or Int.MIN_VALUE
        return outer.attachFiles(null, null, null, this)
    }
}
