package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.model.OdooClient
import app.capture.model.RecordCategory
import app.capture.model.RecordText
import kotlinx.coroutines.CoroutineScope

/**
 * Asks which record something is about: the record search panel over every searchable model;
 * a tap on a result hands its model, id and name to [onPick]. [makeQuery] builds the client the
 * caller would search with (the panel reads the session's own).
 */
class RecordPicker(
    context: Context,
    scope: CoroutineScope,
    val makeQuery: () -> OdooClient,
    requestedCategory: RecordCategory,
    private val onPick: (String, Int, String) -> Unit,
) {
    private val panel = RecordSearchPanel(context, scope, callbacks.Task { null }, requestedCategory, selectionListener = { hit ->
        (hit as? RecordText)?.let { onSelect(it) }
    })

    /** The picker's view. */
    val root get() = panel.view

    /** The "Selected: …" line a tapped row of RecordListLoader's list fills (ActionClickListener 15); hidden until then. */
    val selectionRow = LinearLayout(context).apply { visibility = View.GONE }.also { panel.container.addView(it) }

    /** Hands the picked [record]'s model, id and name to onPick. */
    fun onSelect(record: RecordText) = onPick(record.model, record.id, record.name)

    // The panel's request counter, page state and views, under the names RecordListLoader uses.
    fun getLatestRequestId(): Int = panel.requestId
    fun setLoading(loading: Boolean) { panel.loading = loading }
    fun onLoadFinished() = panel.updateStatus()
    fun getRecords(): MutableList<Any> = panel.results
    fun setHasMore(hasMore: Boolean) { panel.hasMore = hasMore }
    fun setCount(count: Int) { panel.offset = count }
    fun getResultsContainer(): LinearLayout = panel.resultsLayout
    fun getStatusView(): TextView = panel.statusText
    /** The retry button, shown with a failure's text. */
    fun getStatusContainer(): View = panel.retryButton
    fun getContext(): Context = panel.ctx

    /** The panel's "Include archived" box and its fresh search, as a check box toggles them (CheckedChangeHandler type 4). */
    var checked: Boolean
        get() = panel.includeArchived
        set(value) { panel.includeArchived = value }
    fun reset() = panel.reset()
}
