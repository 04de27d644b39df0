package app.ui

import app.ui.PanelAction
import com.synoria.capture.assist.AssistExtractionInput
import app.overlay.ExtractionModel
import app.address.Extraction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ScheduleActivityContinuation's case 2 (the extraction search), moved unchanged: nothing builds it,
 * and ZContext, ExtractTask, ExtractionModel and ActionTask2.finish exist nowhere.
 */
@Suppress("UNCHECKED_CAST")
class ScheduleActivityContinuation2(
    var receiver: Any?,
    val label: Any?,
    val text: Any?,
    var view: Any?,
    val binding: Any?,
    val host: Any?,
    val layout: Any?,
    val caseId: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (caseId) {
            else -> {
                runSearchCase()
            }
        }
    }

    private suspend fun runSearchCase() {
        val zContext = receiver as ZContext
        val queryStr = binding as String
        val searchData = withContext(
            Dispatchers.Default,
            ExtractTask(zContext, host as AssistExtractionInput, queryStr, layout as ExtractionModel),
        ) ?: Extraction()

        // Results apply only while the screen is attached and this run's key still matches the
        // latest request. A newer request leaves stale results unused.
        if (zContext.hostActivity != null && zContext.requestKey == label as String?) {
            zContext.extracting = false
            zContext.extraction = searchData
            zContext.renderExtraction()

            zContext.views.suggestions.removeAllViews()
            zContext.views.extractButton.isEnabled = true
            (text as ActionTask2).finish()
            (view as PanelAction).dismiss()

            // If the text changed during extraction, the suggestion is dropped because it was
            // based on the old query.
            if (zContext.inputField().text.toString() != queryStr) {
                zContext.showSuggestion(null)
            }
            zContext.updateSaveButton()
        }
    }

}
