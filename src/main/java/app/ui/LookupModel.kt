package app.ui

/** A lookup's [query] and its [results]; [publish] hands them to [onResults]. */
class LookupModel(var query: String, val onResults: (List<*>) -> Unit) {
    var results: List<*> = emptyList<Any?>()

    fun publish() = onResults(results)
}
