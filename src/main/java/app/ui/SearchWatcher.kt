/*
 * Debounces text edits into searches. Each edit cancels the search still waiting on the handler
 * and posts a new one. So onSearch runs once with the latest text after 500 ms pass with no
 * further edit.
 */
package app.ui

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import app.form.SettingsTransform
import kotlin.jvm.internal.Ref

internal class SearchWatcher(
    val searchRunnable: Ref.ObjectRef<Runnable?>,
    val searchHandler: Handler,
    val onSearch: SettingsTransform
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, aft: Int) {}
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c2: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Drops the search queued by the previous edit, so earlier text is never searched.
        searchRunnable.element?.let { searchHandler.removeCallbacks(it) }
        // A null Editable is treated as empty text.
        val text = s?.toString() ?: ""
        // Debounce: only the last edit within 500 ms triggers the search
        val r = Runnable { onSearch(text) }
        searchHandler.postDelayed(r, 500)
        // Kept in the shared holder so the next edit can cancel it.
        searchRunnable.element = r
    }
}
