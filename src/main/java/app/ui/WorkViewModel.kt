package app.ui

/**
 * A page's search state ([LayoutSupplier] mode 0 clears the filter and runs the waiting query
 * again): the filter typed over the results, the last query asked for, and the search itself.
 */
class WorkViewModel(val host: Navigator, private val runSearch: (String) -> Unit) {
    var filterText = ""
    var pendingQuery: String? = null

    /** Runs the search for [query] and keeps it as the query to run again. */
    fun search(query: String) {
        pendingQuery = query
        runSearch(query)
    }
}
