/*
 * Called with each query: it cancels the owner's current search job, then launches
 * loadSearchResults for the new query and keeps that job, so an older search is cancelled when a
 * new query arrives.
 */
package app.shortcut

import android.widget.LinearLayout
import app.home.loadSearchResults
import kotlinx.coroutines.launch

class SearchHandler(
    val primaryContainer: LinearLayout,
    val secondaryContainer: LinearLayout,
    val source: String,
    val owner: FieldEditor,
    val compact: Boolean
) : (String) -> Unit {
    override fun invoke(q: String) {
        owner.searchJob?.cancel()
        owner.searchJob = owner.host.scope.launch {
            owner.loadSearchResults(q, source, primaryContainer, compact, secondaryContainer)
        }
    }
}
