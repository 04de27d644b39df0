package app.overlay

import app.address.Extraction
import app.util.AiRecordExtractor

/** The AI model an extraction is read with; a blank [apiKey] keeps the on-device read. */
class ExtractionModel(private val apiKey: String, private val model: String) {
    fun extract(base: Extraction): Extraction =
        if (apiKey.isBlank()) base else AiRecordExtractor.extractRecord(apiKey, model, null, base.text, base)
}
