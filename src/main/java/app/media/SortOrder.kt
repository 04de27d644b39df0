package app.media

/** How far back the media list reaches. */
enum class SortOrder(val label: String) {
    ALL_TIME("All time"),
    SINCE_FIRST_MESSAGE("Since the chat opened"),
    LAST_HOUR("Last hour"),
    TODAY("Today"),
    LAST_7_DAYS("Last 7 days"),
}
