package app.company

import org.json.JSONArray
import org.json.JSONObject

/** Diagnostics of a company-resolution pass: the source, the count, each source's report and any error or disagreement. */
data class CompanyDiag(
    val at: Long,
    val source: String,
    val count: Int,
    val reports: List<SourceReport>,
    val failed: Boolean,
    val error: String,
    val disagree: Boolean,
    val hint: String,
) {
    /** One line per source report: how many it found, or why it failed. */
    /** The hint of the last read, and its per-source lines, as the company page shows them. */
    val note: String get() = hint
    fun lines(): List<String> = summaryLines()

    fun summaryLines(): List<String> = reports.map { report ->
        val result = if (report.ok) "${report.count} found"
        else "failed" + if (report.error.isNotBlank()) " - ${report.error}" else ""
        "${report.source}: $result"
    }

    /**
     * Keys are abbreviated (src, n, dis, rep), so anything reading this JSON must use these names.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("at", at)
        .put("src", source)
        .put("n", count)
        .put("failed", failed)
        .put("err", error)
        .put("dis", disagree)
        .put("hint", hint)
        .put("rep", JSONArray().apply {
            // Reports keep their list order, each with keys s, ok, n and e.
            reports.forEach { put(JSONObject().put("s", it.source).put("ok", it.ok).put("n", it.count).put("e", it.error)) }
        })
}
