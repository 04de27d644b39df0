package panels

/** The search page as a recent query's tap (ActionRunnable2 17) fills and runs it. */
typealias SearchBox = app.ui.SearchPage

/** Searches again: after the typing pause when [scheduled], else at once ([force] even for an unchanged query). */
fun SearchBox.refresh(scheduled: Boolean, force: Boolean) {
    if (scheduled) scheduleSearch() else startSearch(force)
}
