package app.browse

/** The browse list's state: the items picked so far ([selection]). */
data class BrowseState(val selection: BrowseSelection)

/** The items picked in the browse list, in the order they were added. */
data class BrowseSelection(val items: List<Any?>)
