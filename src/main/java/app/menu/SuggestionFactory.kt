/*
 * Turns saved capture history entries into record suggestions. buildSuggestions keeps only saved
 * entries with a non-negative time. buildOperationSuggestion turns each one into a
 * CaptureSuggestion when its link points to a record under the given base URL, and
 * extractRecordDetail reads the model and id from that link. Entries whose link fails any check,
 * or whose model is excluded, produce no suggestion.
 */
package app.menu

import outbox.HistoryEntry

object SuggestionFactory {

    val EXCLUDED_MODELS = setOf(
        "mail.message",
        "ir.attachment",
        "mail.activity",
    )

    /**
     * Suggestions keep the order of the entries; entries that fail are dropped without being
     * reported.
     */
    fun buildSuggestions(baseUrl: String, entries: ArrayList<HistoryEntry>): ArrayList<CaptureSuggestion> {
        val filtered = entries.filter { it.status == "saved" && it.time >= 0L }
        val suggestions = ArrayList<CaptureSuggestion>()
        for (entry in filtered) {
            val suggestion = buildOperationSuggestion(entry, baseUrl)
            if (suggestion != null) {
                suggestions += suggestion
            }
        }
        return suggestions
    }

    private fun buildOperationSuggestion(
        entry: HistoryEntry,
        baseUrl: String,
    ): CaptureSuggestion? {
        // Both the link checks and the excluded-model check end in null. A blank title falls back
        // to the id, so record 42 is titled "#42".
        val detail = extractRecordDetail(entry.url, baseUrl)
            ?.takeUnless { it.first in EXCLUDED_MODELS }
            ?: return null
        // The entry's time identifies the suggestion (CaptureSuggestion.entryId); the label is the
        // model's.
        return CaptureSuggestion(
            detail.first,
            detail.second,
            entry.title.ifBlank { "#${detail.second}" },
            "Created with Quick Capture",
            ModelSearch._getModelLabel(detail.first),
            entry.time,
        )
    }

    // Reads the model and record id from the fragment of a "<base>/web#..." link.
    private fun extractRecordDetail(url: String?, baseUrl: String): Pair<String, Int>? {
        // The link must start with the normalized base URL followed by "/web#". A base URL that
        // does not normalize rejects every link.
        val prefix = UrlUtils.normalizeHttpUrl(baseUrl) ?: return null
        if (url == null || !url.startsWith(prefix + "/web#")) {
            return null
        }
        val params = url.substringAfter('#', url)
            .split(*charArrayOf())
            .mapNotNull { part ->
                part.split(*charArrayOf(), limit = 2)
                    .takeIf { it.size == 2 }
                    ?.let { it[0] to it[1] }
            }
            .toMap()
        val id = params[""]?.toIntOrNull() ?: return null
        val model = params["model"] ?: return null
        // Ids from 1 to Int.MAX_VALUE − 1 pass; 0, negatives and Int.MAX_VALUE itself are
        // rejected.
        val validId = id in 1..<Int.MAX_VALUE
        if (!validId || !with(UrlUtils) { model.isValidModelName() }) {
            return null
        }
        return model to id
    }
}
