package app.ui

import android.view.View
import app.capture.model.OdooErrors
import app.capture.model.OdooSearchHelper
import app.capture.model.SessionManager
import app.util.DesignSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One page of [panel]'s search: [model] records matching [text] from [offset], archived ones too
 * when [archived]. A reply to an older [request] is dropped; a row tap goes to the panel's
 * selectionListener.
 */
class RecordSearchLoader(
    private val request: Int,
    private val panel: RecordSearchPanel,
    private val model: String,
    private val text: String,
    private val offset: Int,
    private val archived: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val client = SessionManager.client()
                OdooSearchHelper.searchRecords(client, model, text, offset, archived, OdooSearchHelper.fetchCompanyIds(client))
            }
        }
        if (request != panel.requestId) return
        panel.loading = false
        result.onSuccess { page ->
            val colors = DesignSettings.getThemeColors()
            for (hit in page.records) {
                panel.results.add(hit)
                val label = if (hit.subtitle.isBlank()) hit.name else hit.name + "\n" + hit.subtitle
                val row = ViewFactory.createText(panel.ctx, label, 14f, colors.textColor)
                row.setOnClickListener { panel.selectionListener(hit) }
                ViewFactory.setMargins(row, panel.ctx, 6, null, null, null, 28)
                panel.resultsLayout.addView(row)
            }
            panel.hasMore = page.hasMore
            panel.offset = page.nextOffset
        }.onFailure { e ->
            panel.statusText.text = OdooErrors.describeText(e)
            panel.statusText.visibility = View.VISIBLE
            panel.retryButton.visibility = View.VISIBLE
        }
        panel.updateStatus()
    }
}
