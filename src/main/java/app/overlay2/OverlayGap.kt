package app.overlay2

/**
 * A permission the side rail still lacks: [title] heads the banner, [actionLabel] is its button,
 * [message] is the toast when turning the rail on stops at it.
 */
enum class OverlayGap(val title: String, val actionLabel: String, val message: String) {
    OVERLAY(
        "Allow the side rail over other apps",
        "Allow",
        "Allow Quick Capture over other apps, so the side rail can show.",
    ),
}
