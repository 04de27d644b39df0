package app.bubble

/**
 * Why the bubble is in its current state. The first eight keep it up or hide it for a plain
 * reason; from MANUAL_TIMED on, SideRailMessages reads the ordinal for its banner.
 */
enum class BubblePolicy {
    NORMAL, SUMMONED, PEEKING, SHOWN_ANYWAY, CALL_CARD, DISABLED, SCREEN_OFF, LOCKED,
    MANUAL_TIMED, MANUAL_UNTIL_ON, ON_REQUEST,
    FULLSCREEN, FULLSCREEN_VIDEO, LANDSCAPE, LANDSCAPE_VIDEO, MEDIA, CALL,
}
