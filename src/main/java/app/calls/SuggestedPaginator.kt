package app.calls

/** The suggestion list's paging state: the list scrolled now and the load attempts per page. */
object SuggestedPaginator {
    @Volatile
    var activeScroll: Any? = null
    val maxAttempts = HashMap<String, Int>()
}
