package app.bubble

/** What the bubble does during a call; stored by [key]. */
enum class BarsMode(val key: String, val label: String) {
    KEEP("keep", "Keep the side rail"),
    HIDE("hide", "Hide the side rail"),
}
