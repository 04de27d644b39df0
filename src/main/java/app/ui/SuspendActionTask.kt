package app.ui

import android.graphics.Bitmap
import android.widget.LinearLayout
import app.action.RefreshAction
import java.time.LocalDate
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import schedule.Step

/**
 * The coroutine block the Java listeners launch, one per meaning: the overdue move's Move button
 * (DialogClickListener: [getById]) and a capture's picture read (CaptureResultCallback:
 * [findByEvent]), both in SuspendAction.kt.
 */
class SuspendAction private constructor(private val body: suspend () -> Unit) : (CoroutineScope, Continuation<Unit>) -> Any? {

    constructor(refresh: RefreshAction, host: Navigator, results: LinearLayout, steps: List<Step>, overdue: Map<Int, LocalDate>,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) : this({ getById(refresh, host, results, steps, overdue) })

    constructor(hint: String?, callback: ActionLambda3, panel: CaptureFormPanel, picture: Bitmap,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?) : this({ findByEvent(hint, callback, panel, picture) })

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        scope.launch { body() }
        return Unit
    }
}
