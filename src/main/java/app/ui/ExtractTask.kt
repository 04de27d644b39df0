package app.ui

import app.address.Extraction
import app.address.LeadExtractor
import app.overlay.ExtractionModel
import com.synoria.capture.assist.AssistExtractionInput
import kotlinx.coroutines.CoroutineScope

/**
 * The extraction search's read of [query] with [input]'s source details, then [model]'s AI read;
 * null when either throws.
 */
internal class ExtractTask(
    @Suppress("UNUSED_PARAMETER") screen: ZContext,
    private val input: AssistExtractionInput,
    private val query: String,
    private val model: ExtractionModel,
) : suspend (CoroutineScope) -> Extraction? {
    override suspend fun invoke(scope: CoroutineScope): Extraction? =
        runCatching {
            model.extract(
                LeadExtractor.extract(query, input.header, input.appLabel, input.packageName, input.sourceUrl, input.chat),
            )
        }.getOrNull()
}
