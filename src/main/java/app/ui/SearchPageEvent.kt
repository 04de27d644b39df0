package app.ui

/** A search screen's query entry as its submit actions (ActionTask2 10 and 26) reach it: [submit] runs the search for a query. */
interface SearchPageEvent {
    fun submit(query: String)
}
