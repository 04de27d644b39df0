package app.bubble

/**
 * The screen the bubble moves on, in pixels: its size, the insets of the status and navigation
 * bars, and a margin kept free above the bottom inset.
 */
data class ScreenMetrics(
    val width: Int,
    val height: Int,
    val topInset: Int,
    val bottomInset: Int,
    val inset: Int = 0,
) {
    val length: Int get() = width
    val extent: Int get() = height
    val start: Int get() = topInset
    val end: Int get() = bottomInset
}
