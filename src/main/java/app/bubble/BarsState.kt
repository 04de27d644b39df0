package app.bubble

/** Whether the system bars are showing, as far as the overlay strip can tell. */
enum class BarsState { UNKNOWN, BARS_VISIBLE, BARS_HIDDEN }
