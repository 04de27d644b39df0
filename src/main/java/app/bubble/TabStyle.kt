package app.bubble

/** What is left of the bubble while it steps aside; stored by [key]. */
enum class TabStyle(val key: String, val label: String) {
    SLIM_TAB("slim_tab", "A slim tab at the edge"),
    HIDDEN("hidden", "Nothing"),
}
