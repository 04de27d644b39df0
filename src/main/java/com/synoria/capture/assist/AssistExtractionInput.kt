package com.synoria.capture.assist

import app.address.Extraction
import app.address.LeadExtractor

// A resolved extraction input for one assisted screen: the text plus the metadata the parser
// keys off. analyze() runs LeadExtractor.parse on it.
class AssistExtractionInput(
    val text: String,
    val header: String,
    val appLabel: String,
    val packageName: String,
    val sourceUrl: String,
    val chat: Boolean
) {
    /**
     * Every call runs the parser again on the same fields; no result is cached.
     */
    internal fun analyze(): Extraction = LeadExtractor.extract(text, header, appLabel, packageName, sourceUrl, chat)
}
