package app.calls

import app.capture.model.IdNameRecord

/** Gets the records a field search found in [model] (empty when none, or when the search failed). */
fun interface SearchListener {
    fun onResults(model: String, results: List<IdNameRecord>)
}
