package app.overlay2

/**
 * Why turning the side rail on did not leave it working ([OverlayResult.request]):
 * [CANNOT_START] when the overlay service was started but no rail or edge tab came up.
 */
enum class FailureKind { CANNOT_START }
