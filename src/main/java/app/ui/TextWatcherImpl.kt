package app.ui

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/**
 * Debounced text watcher (LeadQueuePage's edit fields): each change replaces the pending report in
 * [pending] and reports the text to [onText] once typing has paused for [DELAY_MS].
 */
class TextWatcherImpl(
    private val pending: Ref.ObjectRef<Any>,
    private val handler: Handler,
    private val onText: (Any?) -> Any?,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        (pending.element as? Runnable)?.let { handler.removeCallbacks(it) }
        val text = s?.toString().orEmpty()
        val report = Runnable { pending.element = null; onText(text) }
        pending.element = report
        handler.postDelayed(report, DELAY_MS)
    }

    companion object {
        const val DELAY_MS = 400L
    }
}
