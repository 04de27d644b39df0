/*
 * Each scroll change reads the shared reference and runs the stored no-argument function, throwing
 * if nothing was stored yet.
 */
package app.calls

import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class ScrollPumpListener(val pumpRef: Ref.ObjectRef<Any?>) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        val pump = pumpRef.element ?: throw UninitializedPropertyAccessException("lateinit property pump has not been initialized")
        (pump as Function0<*>).invoke()
    }
}
