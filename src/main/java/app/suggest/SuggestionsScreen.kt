package app.suggest

/** The suggestions page: its [store], the [message] line it shows, and [render], which redraws it. */
class SuggestionsScreen(val store: Any, val render: () -> Any?) {
    var message: String? = null
}
