package app.ui

import android.os.Handler
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Pairs with [TextWatcherImpl]: when [field] loses focus, a report still waiting in [pending] is
 * dropped and the current text goes to [onText] at once.
 */
class FocusListener(
    private val pending: Ref.ObjectRef<Any>,
    private val onText: (Any?) -> Any?,
    private val field: EditText,
    private val handler: Handler,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) return
        val waiting = pending.element as? Runnable ?: return
        handler.removeCallbacks(waiting)
        pending.element = null
        onText(field.text.toString())
    }
}
